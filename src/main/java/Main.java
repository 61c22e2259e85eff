import javax.microedition.midlet.MIDlet;

/**
 * Main class for the application. 
 */

public final class Main extends MIDlet implements Runnable {
	private Thread thread = null;	

	public Main() {
	}
	
	/**
	 * Destroy must cleanup everything
	 */
	
	public final void destroyApp( boolean unconditional ) {
		Sound.stopAll();
		notifyDestroyed();
	}
	
	public final void pauseApp() {
		Screen.pause();
		notifyPaused();
	}
	
	public final void startApp() {
		Screen.start( this );
		// startApp runs again after every resume, so the worker thread is created only on the
		// first call and never restarted.
		if ( thread == null )
			try {
				thread = new Thread( this );
				thread.start();
			} catch ( Exception e ) {
				e.printStackTrace();
				Screen.showError( e.toString() );
				notifyDestroyed();
			}
	}
	
	public final void run() {
		try {
				int screenH = Screen.getScreenHeight();
				Screen.setSplitHeight( screenH / 3 );

				ItemTable.initialize( screenH / 3 );
				ItemTable.flags[0] = 1;

				Screen.clearScreen();
				Screen.resetFrame();
				
				SplashScreen ss = new SplashScreen();
					ss.clearFlags();
					ss.loadSplash( screenH / 3 );
					Screen.setBusy( true );
						Screen.show( ss, 40, 1, 0 );
					
				System.gc(); 
				System.gc();						
				Screen.setLoading( false );				
				
				// The screen height is read again here because the splash screen may have changed
				// it. A third of it is reserved for each text block loaded below.
				int screenH3 = Screen.getScreenHeight();
				int screenH2 = screenH3 / 3;

				LocalizedText.initialize( screenH2 );
				screenH3 -= screenH2;
					
				int locale = ItemTable.readSetting( 3 );
				
				// A negative stored setting means no language was chosen yet. The value then falls
				// back to the "default-lang" property, and an out-of-range index is reset to -1.
				if ( locale < 0 ) try {
					String atp = Screen.midlet.getAppProperty( "default-lang" );
					if ( atp != null )
						locale = Integer.parseInt( atp );
					if ( locale >= LocalizedText.localeCount )
						locale = -1;
				} catch ( Throwable e ) {
				}
								
				// With a single locale there is nothing to choose, so it loads even when no choice
				// is stored.
				if ( locale >= 0 || LocalizedText.localeCount == 1 ) {
					LocalizedText.loadLocale( locale, screenH2 );
					screenH3 -= screenH2;
				}
				
				InputListener.setSize( screenH3 );
				Screen.setBusy( true );
						
				// With no stored choice and several locales, the language list is loaded into a
				// 4096-byte buffer and read from it.
				if ( locale < 0 && LocalizedText.localeCount > 1 ) {
					Screen.resetFrame();
					int buf = InputListener.allocBuffer( null, 4096 );
					Screen.setLoading( false );
					ItemTable.loadItems( 3, buf, 0, true, true );
					LocalizedText.loadLocale( buf, Screen.getScreenHeight() );
					Screen.setBusy( true );
				}
				
				Screen.running = true;
				InputListener.ready = true;
				Screen.resetFrame();

				int code = InputListener.readMenu( 17, InputListener.choices, null, 4096 );
				// A menu result of 18 clears the first item flag.
				if ( code == 18 )
					ItemTable.flags[0] = 0;
								
				// Each pass plays one level. The loop runs while the key read is 27 and ends on
				// any other key.
				while ( InputListener.getKey() == 27 ) {
					Screen.setLoading( true );
					int screenHeight = Screen.getScreenHeight();
					InputListener.reset();
					System.gc(); 
					Screen.setTransition( ( byte ) 2, 0 );
						WhackAMoleGame.loadLevel( screenHeight );
					Screen.setBusy( true );
					Screen.resetFrame();
					Screen.setOwner( Sprite.owner, 3 );
						WhackAMoleGame.drawBoardFrame();
						WhackAMoleGame.openScreen();
						Screen.setScroll( 0, -1 );
						Screen.setScroll( 1, -1 );
						Screen.setLoading( true );
						WhackAMoleGame.releaseSprites();
						System.gc();
						Screen.setTransition( ( byte ) 3, 0 );
							Screen.clearScreen();
						Screen.resetFrame();
				}
				
				Screen.setLoading( false );	
				ItemTable.release();

		} catch( Exception e ) { e.printStackTrace(); Screen.showError( e.toString() ); }
		// Reached after a normal exit and after an error alike, so the MIDlet always ends here.
		notifyDestroyed();
	}
}
