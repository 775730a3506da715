/*
 * Runs a background loop that increments the midlet's shared pendingTasks counter every 150 ms
 * while it stays nonzero.
 */
package unnamed;

final class TickLoop implements Runnable
{
   TickLoop( final GameMidlet midlet )
   {
      this.midlet = midlet;
   }


   public final void run()
   {
      while ( midlet.pendingTasks != 0 )
      {
         ++midlet.pendingTasks;

         try
         {
            // An interrupt only cuts this pause short.
            Thread.sleep( 150 );
         }
         catch ( final InterruptedException e ) {}
      }
   }


   private final GameMidlet midlet;
}
