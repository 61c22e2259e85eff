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
				int progress = Screen.resetProgress();
				Screen.loadResources( progress / 3 );

				ItemTable.checkVersion( progress / 3 );
				ItemTable.values[0] = 1;

				Screen.initTouchButtons();
				Screen.resetTransition();
				
				SplashScreen ss = new SplashScreen();
					ss.clearFlags();
					ss.loadSplash( progress / 3 );
					Screen.endProgress( true );
						Screen.runScene( ss, 40, 1, 0 );
					
				System.gc(); 
				System.gc();						
				Screen.runTransition( false );				
				
				// A new progress bar; a third of it is reserved for each block loaded below.
				int remaining = Screen.resetProgress();
				int share = remaining / 3;

				LocalizedText.initialize( share );
				remaining -= share;
					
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
					LocalizedText.loadLocale( locale, share );
					remaining -= share;
				}
				
				InputListener.loadMenu( remaining );
				Screen.endProgress( true );
						
				// With no stored choice and several locales, the language list is shown over the whole
				// view (menu flag 4096) and the choice is stored.
				if ( locale < 0 && LocalizedText.localeCount > 1 ) {
					Screen.resetTransition();
					int language = InputListener.pickLanguage( null, 4096 );
					Screen.runTransition( false );
					ItemTable.setValue( 3, language, 0, true, true );
					LocalizedText.loadLocale( language, Screen.resetProgress() );
					Screen.endProgress( true );
				}
				
				Screen.canPauseOnHide = true;
				Screen.resetTransition();

				int answer = InputListener.runCustomMenu( 17, InputListener.yesNoIds, null, 4096 );
				// Yes (18) to the sound prompt sets preference 0 (sound) to its first entry, On.
				if ( answer == 18 )
					ItemTable.values[0] = 0;
								
				// Each pass plays one game. The main menu returns 27 for Play; any other result
				// ends the loop.
				while ( InputListener.runMainMenu() == 27 ) {
					Screen.runTransition( true );
					int gameProgress = Screen.resetProgress();
					InputListener.unloadMenu();
					System.gc(); 
					Screen.removeTouchButtons( ( byte ) 2, 0 );
						WhackAMoleGame.loadLevel( gameProgress );
					Screen.endProgress( true );
					Screen.resetTransition();
					Screen.setCameraTarget( Sprite.owner, 3 );
						WhackAMoleGame.addTouchButtons();
						WhackAMoleGame.runGame();
						Screen.setSlotItem( 0, -1 );
						Screen.setSlotItem( 1, -1 );
						Screen.runTransition( true );
						WhackAMoleGame.releaseSprites();
						System.gc();
						Screen.removeTouchButtons( ( byte ) 3, 0 );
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
