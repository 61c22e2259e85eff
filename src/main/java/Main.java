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
		Screen.pauseGame();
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
				int screenH = Screen.resetProgress();
				Screen.loadResources( screenH / 3 );

				ItemTable.checkVersion( screenH / 3 );
				ItemTable.values[0] = 1;

				Screen.initTouchButtons();
				Screen.resetTransition();
				
				SplashScreen ss = new SplashScreen();
					ss.clearFlags();
					ss.loadSplash( screenH / 3 );
					Screen.endProgress( true );
						Screen.runScene( ss, 40, 1, 0 );
					
				System.gc(); 
				System.gc();						
				Screen.runTransition( false );				
				
				// The screen height is read again here because the splash screen may have changed
				// it. A third of it is reserved for each text block loaded below.
				int screenH3 = Screen.resetProgress();
				int screenH2 = screenH3 / 3;

				LocalizedText.initialize( screenH2 );
				screenH3 -= screenH2;
					
				int locale = ItemTable.getValueAt( 3 );
				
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
				
				InputListener.loadMenu( screenH3 );
				Screen.endProgress( true );
						
				// With no stored choice and several locales, the language list is loaded into a
				// 4096-byte buffer and read from it.
				if ( locale < 0 && LocalizedText.localeCount > 1 ) {
					Screen.resetTransition();
					int buf = InputListener.pickSlot( null, 4096 );
					Screen.runTransition( false );
					ItemTable.setValue( 3, buf, 0, true, true );
					LocalizedText.loadLocale( buf, Screen.resetProgress() );
					Screen.endProgress( true );
				}
				
				Screen.canPauseOnHide = true;
				Screen.resetTransition();

				int code = InputListener.runCustomMenu( 17, InputListener.languageIds, null, 4096 );
				// A menu result of 18 clears the first item flag.
				if ( code == 18 )
					ItemTable.values[0] = 0;
								
				// Each pass plays one level. The loop runs while the key read is 27 and ends on
				// any other key.
				while ( InputListener.runMainLoop() == 27 ) {
					Screen.runTransition( true );
					int screenHeight = Screen.resetProgress();
					InputListener.unloadMenu();
					System.gc(); 
					Screen.removeTouchButtons2( ( byte ) 2, 0 );
						WhackAMoleGame.loadLevel( screenHeight );
					Screen.endProgress( true );
					Screen.resetTransition();
					Screen.setCameraTarget( Sprite.owner, 3 );
						WhackAMoleGame.drawBoardFrame();
						WhackAMoleGame.openScreen();
						Screen.setSlotItem( 0, -1 );
						Screen.setSlotItem( 1, -1 );
						Screen.runTransition( true );
						WhackAMoleGame.releaseSprites();
						System.gc();
						Screen.removeTouchButtons2( ( byte ) 3, 0 );
							Screen.initTouchButtons();
						Screen.resetTransition();
				}
				
				Screen.runTransition( false );	
				ItemTable.ensureRecords();

		} catch( Exception e ) { e.printStackTrace(); Screen.showError( e.toString() ); }
		// Reached after a normal exit and after an error alike, so the MIDlet always ends here.
		notifyDestroyed();
	}
}
