/**
 * Stores four rectangle coordinates (x1, y1, x2, y2 in that order) and a byte action code, all set
 * at construction.
 */
public final class Button {
	private int[] rect = new int[4];
	public byte action = 0;
	public Button( int x1, int y1, int x2, int y2, int extra, byte act ) {
		rect[0] = x1; rect[1] = y1; rect[2] = x2; rect[3] = y2;
		System.out.println( "creating button: , " + rect[0] + ", " + rect[1] + ", " + rect[2] + ", " + rect[3] );
		action = act;
	}
}
