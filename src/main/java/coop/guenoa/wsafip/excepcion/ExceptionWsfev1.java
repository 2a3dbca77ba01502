/*
 * Checked exception that CAESolicitar throws with the printed list of service errors whenever that
 * list is not empty.
 */
package coop.guenoa.wsafip.excepcion;

public class ExceptionWsfev1 extends Exception {

	public ExceptionWsfev1() {
		super();
	}

	public ExceptionWsfev1(String msg) {
		super(msg);
	}
}
