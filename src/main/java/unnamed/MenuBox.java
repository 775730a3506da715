/*
 * A popup menu box of stacked MenuButtons drawn with a brown bordered frame. The constructor sizes
 * the box to its items. layoutCenter starts a small frame at the centre, and each updateFrame
 * grows it until it covers the whole box, drawing the items only after that. Keys and pointer
 * events go through the superclass and then to the items, and the focus is redrawn after that.
 * Positions assume a 240 by 400 screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

public final class MenuBox extends ButtonScreen
{
   public MenuBox( final M canvas, final String[] items, final int baseIndex )
   {
      this( canvas, 0, 0, 0, items, baseIndex, 5, null );
   }


   /**
    * A width of 0 means autosize: widest item text plus 22. Items after the first null are
    * ignored.
    */
   public MenuBox( final M canvas, final int x, final int y, int width, final String[] items, int baseIndex, final int spacing, final Image back )
   {
      super( canvas, x, y, width, 0 );

      if ( 0 == width )
      {
         for ( int i = 0; i < items.length; ++i )
            if ( null != items[ i ] )
               this.width = Math.max( canvas.getFontNormal().measureWidth( items[ i ] ), this.width );

         this.width += 22;
      }

      this.height = spacing;

      int j;
      for ( j = 0; j < items.length && null != items[ j ]; ++j ) {}
      setItems( new MenuButton[ j ] );

      if ( j < baseIndex )
         baseIndex = j;

      for ( int i = 0; i < j; ++i )
      {
         // Items before baseIndex are borderless rows one font line high and get flag 2. The rest
         // are 34 pixels tall. With spacing 5 and two buttons the height is 5 + 34 + 5 + 34 + 5 =
         // 83.
         int h = i < baseIndex ? canvas.getFontNormal().imageHeight : 34;
         final MenuButton button = new MenuButton( canvas, spacing, this.height, this.width - ( spacing << 1 ), h, items[ i ], back, null, null, canvas.getFontNormal(), this );
         button.setFlag( 2, i < baseIndex );
         this.items[ i ] = button.setNoBorder( i < baseIndex );
         this.height += h + 5;
      }

      // Takes back the 5-pixel gap added after the last item and adds the bottom margin.
      this.height += spacing - 5;

      setBackground( back );
      resetFrame();
   }


   public final void activateItems()
   {
      for ( int i = 0; i < items.length; ++i )
         items[ i ].setFlag( 512, true );
   }


   public final void alignTo( final int align )
   {
      switch ( align )
      {
         // 1 puts the box bottom-left with y kept at 0 or more, and 2 puts it bottom-right. Any
         // other value centres it.
         case 1:
            x = 5;
            y = 400 - height - 5;
            y = Math.max( 0, y );

            break;

         case 2:
            x = 240 - width - 5;
            y = 400 - height - 5;

            break;

         default:
            x = 240 - width >> 1;
            y = 400 - height >> 1;

            break;
      }
      resetFrame();
   }


   /**
    * Later items move up by the distance to the next item, which includes the 5-pixel gap. The
    * last item gives back only its own height.
    */
   public final void removeItem( final int id )
   {
      items[ id ].setFlag( 256, true );
      int h;

      if ( id < items.length - 1 )
         h = items[ id + 1 ].y - items[ id ].y;
      else
         h = items[ id ].height;

      for ( int i = id + 1; i < items.length; ++i )
         items[ i ].y -= h;

      height -= h;

      resetFrame();
   }


   /**
    * Returns true while the frame is still growing. Each call widens each axis by twice its
    * padding, about one sixth of the box: width 120 goes 20, 40, ... 120 as offsetX goes 50 to 0.
    * Overshoot from rounding is corrected by resetFrame.
    */
   public final boolean updateFrame()
   {
      final boolean scrollable = needsScroll();

      // frame grows step by step until it reaches the full box size
      if ( scrollable )
      {
         if ( boundsWidth < width )
         {
            offsetX -= paddingX;
            boundsWidth += paddingX << 1;
         }

         if ( boundsHeight < height )
         {
            offsetY -= paddingY;
            boundsHeight += paddingY << 1;
         }

         if ( !needsScroll() )
            resetFrame();
      }

      if ( visible )
      {
         if ( hasFlag( 32 ) )
            paintBackgroundUnder();
         else
         {
            graphics.setColor( 0 );
            // A black shadow 2 pixels down and right, then the outer border, then the inner fill
            // inset by one pixel.
            graphics.fillRect( offsetX + 2, offsetY + 2, boundsWidth, boundsHeight );
            graphics.setColor( 0x503028 );
            graphics.fillRect( offsetX, offsetY, boundsWidth, boundsHeight );
            graphics.setColor( 0x703810 );
            graphics.fillRect( offsetX + 1, offsetY + 1, boundsWidth - 2, boundsHeight - 2 );
         }

         if ( !scrollable && null != items )
         {
            for ( int i = 0; i < items.length; ++i )
               items[ i ].render( 0, graphics );
         }
      }

      // Flag 1024 asks for refreshLayout once the frame is fully open.
      if ( !scrollable && hasFlag( 1024 ) )
         refreshLayout();

      return scrollable;
   }


   public final boolean handleKey( final int evt, final int key )
   {
      boolean used = false;

      if ( true == super.handleKey( evt, key ) )
      {
         // Keys -2 and -1 move the focus and still return false. Other keys go to the items in
         // order until one consumes them.
         switch ( key )
         {
            case -2:
               if ( -1 < focusNext() )
                  showFocus();

               break;

            case -1:
               if ( -1 < focusPrevious() )
                  showFocus();

               break;

            default:
               for ( int i = 0; i < items.length; ++i )
               {
                  if ( items[ i ].keyPressed( evt, key ) )
                  {
                     showFocus();
                     used = true;

                     break;
                  }
               }

               break;
         }
      }

      return used;
   }


   public final boolean handlePointer( final int type, final int x, final int y )
   {
      final boolean used = super.handlePointer( type, x, y );

      // Event types 0 and 2 redraw the focus. A consumed event pauses 100 ms unless flag 32 is
      // set.
      if ( 0 == type || 2 == type )
      {
         showFocus();

         if ( used && !hasFlag( 32 ) )
            M.sleep( 100 );
      }

      return used;
   }


   private boolean needsScroll()
   {
      return boundsWidth < width || boundsHeight < height;
   }


   /**
    * Starts the opening animation with a frame two paddings wide centred in the box, and
    * updateFrame then grows it.
    */
   public final void layoutCenter()
   {
      paddingX = width / 12;
      paddingY = height / 12;
      offsetX = ( width >> 1 ) - paddingX;
      offsetY = ( height >> 1 ) - paddingY;
      boundsWidth = paddingX << 1;
      boundsHeight = paddingY << 1;
   }


   /**
    * Makes the frame exactly match the box, which ends any growth.
    */
   private void resetFrame()
   {
      boundsHeight = boundsWidth = paddingY = paddingX = offsetY = offsetX = 0;
      boundsWidth = width;
      boundsHeight = height;
   }


   /**
    * Size of the frame drawn so far, relative to offsetX and offsetY.
    */
   private int boundsWidth;
   private int boundsHeight;
   private int paddingX;
   private int paddingY;
   private int offsetX;
   private int offsetY;
}
