/*
 * Connects the midlet to the shared MainController by registering as its observer and as its
 * callback. It turns controller progress into event 19 posted to the midlet. onLoaded sets running
 * and posts 1. returnToGame runs only while running is set, clears it, and posts either the
 * pending result or 2. Fields are volatile so that writes from one thread are seen by another.
 */
package unnamed;

public final class ControlHandler implements ResponseCallback, ProgressListener
{
   public ControlHandler( final GameMidlet midlet )
   {
      owner = midlet;
      source = MainController.getInstance( owner );
      source.addObserver( this );
      source.setCallback( this );
   }


   public final void returnToGame()
   {
      if ( !running )
         return;

      running = false;

      // The sorted item list is fetched again only when marked dirty, otherwise the cached array
      // is kept.
      if ( dirty )
      {
         dirty = false;
         cachedItems = source.getSortedItems();
      }

      if ( pendingCode != 0 )
      {
         // A result that arrives without a progress code is reported as state 2. The Boolean sent
         // is true only when the state is 1.
         if ( 0 == pendingState )
            pendingState = 2;

         // The pending values are cleared before posting, so one result is delivered once.
         final int id = pendingCode;
         pendingCode = 0;
         final int c = pendingState;
         pendingState = 0;
         owner.postEvent( 19, new Object[] { new Integer( mode ), new Integer( id ), new Boolean( c == 1 ) } );
      }
      else
         owner.postEvent( 19, new Integer( 2 ) );
   }


   public final void onLoaded()
   {
      if ( !running )
      {
         running = true;
         owner.postEvent( 19, new Integer( 1 ) );
      }
   }


   public final void exitApp()
   {
      owner.postEvent( 10, null );
   }


   public final void onProgress( final int code )
   {
      pendingState = code;
   }


   final GameMidlet owner;
   MainController source;
   MenuItem[] cachedItems;
   boolean dirty;
   volatile int mode;
   volatile int pendingCode = 0;
   volatile int pendingState;
   volatile boolean running;
   final int[] savedClip = new int[ 6 ];
}
