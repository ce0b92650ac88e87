/*
 * Stand-in for the browser's LiveConnect window and document, which the Java Plug-in handed to
 * applets. getWindow gives the page's window, whose "document" member is the document. Reading the
 * document's "cookie" member gives "name=value; name2=value2"; setting it to
 * "name=value; path=/; expires=..." stores or replaces name=value, or deletes it when the expiry date
 * has passed, as a browser does; the attributes are not kept.
 * The cookies live in the file cookies.txt in the working directory, one "name=value" a line, so a
 * page opened later reads back what an earlier one stored.
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSObject {
	static final Path COOKIES = Paths.get("cookies.txt");
	String name;

	JSObject(String n){
		name = n;
	}

	public static JSObject getWindow(Applet applet){
		return new JSObject("window");
	}

	public Object getMember(String member){
		if (name.equals("window") && member.equals("document")) return new JSObject("document");
		if (name.equals("document") && member.equals("cookie")) return String.join("; ", readCookies());
		throw new JSException("No such member: " + member);
	}

	public void setMember(String member, Object value){
		if (!name.equals("document") || !member.equals("cookie")) throw new JSException("No such member: " + member);
		// Only the part before the first ';' is the cookie; the rest are its attributes.
		String cookie = value.toString().split(";")[0].trim();
		String key = cookie.substring(0, cookie.indexOf('=') + 1);
		List<String> cookies = readCookies();
		cookies.removeIf(c -> c.startsWith(key));
		// The date's weekday is left out, and "31-Dec-2019" is read as "31 Dec 2019".
		Matcher expires = Pattern.compile("expires=(\\w+, )?([^;]*)").matcher(value.toString());
		if (!expires.find() || ZonedDateTime.parse(expires.group(2).replace('-', ' '), DateTimeFormatter.RFC_1123_DATE_TIME).isAfter(ZonedDateTime.now()))
			cookies.add(cookie);
		try{
			Files.write(COOKIES, cookies);
		}
		catch (IOException e){
			throw new JSException(e.toString());
		}
	}

	static List<String> readCookies(){
		try{
			return Files.exists(COOKIES) ? Files.readAllLines(COOKIES) : new ArrayList<String>();
		}
		catch (IOException e){
			throw new JSException(e.toString());
		}
	}
}
