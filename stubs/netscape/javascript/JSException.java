/*
 * Stand-in for the browser's LiveConnect exception: thrown where the page has no such member.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException(String message){
		super(message);
	}
}
