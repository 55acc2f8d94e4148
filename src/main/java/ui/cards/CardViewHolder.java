/*
 * Looks up each card view once, when the holder is built, and exposes them as public fields so
 * binding code can fill them without repeated findViewById calls. Any ID missing from the inflated
 * layout leaves its field null.
 */
package ui.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.network.images.ImageRequester;
import com.thebestyou.bestyou.R;

import views.PinProgressButton;

public class CardViewHolder extends RecyclerView.ViewHolder{

	/**
	 * This private field hides RecyclerView.ViewHolder's public itemView. Both hold the view
	 * passed to the constructor.
	 */
	private View itemView;

	/**
	 * Holds an image response for the cover. This class never sets or reads it; binding code
	 * outside does.
	 */
	public ImageRequester.ImageResponse coverLoad;

	public ImageView coverImage;

	public TextView primaryText;

	public TextView secondaryText;

	public TextView priceText;

	public PinProgressButton printButton;

	public PinProgressButton customButton;

	public ImageButton overflowButton;

	public ImageView flagImage;

	public CardViewHolder(View view) {
		super(view);
		itemView = view;
		coverImage = (ImageView) view.findViewById(R.id.card_imageview_cover);
		primaryText = (TextView) view.findViewById(R.id.card_textview_primary);
		secondaryText = (TextView) view.findViewById(R.id.card_textview_secondary);
		priceText = (TextView) view.findViewById(R.id.card_textview_price);
		printButton = (PinProgressButton) view.findViewById(R.id.card_pinprogressbtn_print);
		customButton = (PinProgressButton) view.findViewById(R.id.card_pinprogressbtn_custom);
		overflowButton = (ImageButton) view.findViewById(R.id.card_imagebutton_overflow);
		flagImage = (ImageView) view.findViewById(R.id.card_imageview_flag);
	}

	public View getItemView() {
		return itemView;
	}
}
