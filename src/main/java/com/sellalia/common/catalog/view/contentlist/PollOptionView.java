/*
 * Shows one poll answer row, inflated from one of two layouts, with a label, a vote indicator
 * image, a clip-drawable fill bar and percentage text. The selected state lives in the image
 * view's tag, and both setText and setVoteSelected read it to decide whether the label gets an
 * inline selected icon. Callers set the package-visible percent field and then call updatePercent
 * to redraw the bar and label. In auto-scale mode, onLayout scales text sizes and horizontal
 * padding by the ratio of the actual height to a baseline dimension.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.view.TextImageView;

public final class PollOptionView extends RelativeLayout
{
   private final boolean autoScale;
   private TextImageView textView;
   private ImageView imageView;
   private String text;
   private int baselineHeight;
   private int basePaddingLeft;
   private float baseTextSize;
   private float basePercentTextSize;
   ImageView fillView;
   ClipDrawable fillDrawable;
   TextView percentView;
   /**
    * Fraction of votes, read by updatePercent, which scales it to the ClipDrawable level range.
    */
   float percent;
   int videoPercentPaddingBottom;

   public PollOptionView( Context context, boolean autoScale )
   {
      super( context );

      this.autoScale = autoScale;

      inflate( context, autoScale ? R.layout.poll_option_auto_scale : R.layout.poll_option, this );

      textView = ( TextImageView )findViewById( R.id.poll_option_text );
      // Maps the img source name used in the HTML labels to the selected-icon drawable.
      textView.addImageMapping( "ic_poll_selected", R.drawable.ic_poll_selected );
      imageView = ( ImageView )findViewById( R.id.poll_option_image );
      fillView = ( ImageView )findViewById( R.id.poll_option_fill );
      fillDrawable = ( ClipDrawable )fillView.getDrawable();
      percentView = ( TextView )findViewById( R.id.poll_option_percent );

      Resources resources = context.getResources();
      videoPercentPaddingBottom = resources.getDimensionPixelSize(
            R.dimen.poll_option_video_percent_padding_bottom );

      // Base sizes are stored in scaled pixels, by dividing pixel sizes by scaledDensity, because
      // setTextSize(float) in onLayout takes sp units.
      if( autoScale )
      {
         baselineHeight = resources.getDimensionPixelSize( R.dimen.poll_option_height_baseline );
         basePaddingLeft = textView.getPaddingLeft();

         float scale = resources.getDisplayMetrics().scaledDensity;
         baseTextSize = textView.getTextSize()/scale;
         basePercentTextSize = percentView.getTextSize()/scale;
      }
   }

   @Override
   protected final void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
   }

   public final void setText( String value )
   {
      text = value;
      // A TRUE tag means the row is selected, so the new text keeps the inline icon.
      if( Boolean.TRUE.equals( imageView.getTag() ) )
         textView.setHtmlText( "<img src=\"ic_poll_selected\"/> " + text );
      else
         textView.setText( text );
   }

   /**
    * Views change only when the state actually flips; a null tag counts as not selected.
    */
   final void setVoteSelected( boolean value )
   {
      Boolean selected = ( Boolean )imageView.getTag();
      if( value )
      {
         if( selected == null || !selected )
         {
            imageView.setImageResource( R.drawable.poll_btn_vote_selected );
            imageView.setTag( true );
            textView.setHtmlText( "<img src=\"ic_poll_selected\"/> " + text );
         }
      }
      else
      {
         if( selected != null && selected )
         {
            imageView.setImageResource( R.drawable.poll_btn_vote );
            imageView.setTag( false );
            textView.setText( text );
         }
      }
   }

   public final void updatePercent()
   {
      // For example, a percent of 0.375 gives level 3750 of 10000 and the text " 38%".
      fillDrawable.setLevel( Math.round( percent*10000 ) );

      percentView.setText( " " + Math.round( percent*100 ) + "%" );
   }

   @Override
   protected final void onLayout( boolean changed, int left, int top, int right, int bottom )
   {
      super.onLayout( changed, left, top, right, bottom );

      // Rescaling happens only in auto-scale mode and only when the bounds changed.
      if( !autoScale || changed == false ) return;

      int height = ( bottom - top );
      // For example, a height of 60 px over a baseline of 40 px gives k = 1.5, so a 14 sp base
      // becomes 21 sp before being passed to clampDimension with the base size.
      float k = ( float )height/baselineHeight;

      float textSize = CatalogUtils.clampDimension( baseTextSize*k, baseTextSize );
      textView.setTextSize( textSize );

      int scaledPadding = ( int )( basePaddingLeft*k );
      // The scaled left padding is applied to the right side too, while top and bottom padding are
      // kept.
      textView.setPadding( scaledPadding, textView.getPaddingTop(), scaledPadding, textView.getPaddingBottom() );

      float percentSize = CatalogUtils.clampDimension( basePercentTextSize*k, basePercentTextSize );
      percentView.setTextSize( percentSize );
   }
}
