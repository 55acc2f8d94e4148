/*
 * Binds issues to cards, showing buttons and price by ownership state, loading covers through
 * ImageLoader and showing download progress on pin buttons. A background CustomIssueLoader builds
 * custom issues aligned by position with the issue list; it runs at construction and again
 * whenever filtered items replace the list, and its result drives the custom pin button. Section
 * methods group consecutive issues with the same subcategory name for indexing. Checked positions
 * from the base class hide a card's overflow button.
 */
package ui.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import store.IssueStore;

import java.util.ArrayList;
import java.util.List;

import ui.cards.CardViewHolder;
import ui.callbacks.CardClickListener;

import views.PinProgressButton;

public class IssueListAdapter extends BaseIssueAdapter<Issue> implements SectionIndexer{

	/**
	 * Aligned by index with the issues the last finished loader saw; null until one finishes, with
	 * null entries for issues that are not both custom and owned.
	 */
	private ArrayList<CustomIssue> customIssues;
	private boolean customIconsEnabled;
    private String TAG = "HomePageIssueAdapter";

	public IssueListAdapter(Context context, 
                                     ArrayList<Issue> issues,
                                     CardClickListener onPopupMenuCalled){
		
		this.context = context;
		this.issues = issues;
		
		inflater = LayoutInflater.from(context);
		downloader = ImageLoader.getInstance(context, 1, false);	
		
		// Custom buttons can appear only when the display tier is anything but NONE.
		customIconsEnabled = AppUtils.getDisplayTier(context) != AppUtils.DisplayTier.NONE;
		popupMenuListener = onPopupMenuCalled;
		
		// The loader is asynchronous, so cards first bind without custom pin progress and are
		// rebound when it finishes.
		new CustomIssueLoader().execute();
		createGreyscalePaint();
	}

    @Override
    public void updateFilteredItems(ArrayList<Issue> filteredItems){
        super.updateFilteredItems(filteredItems);

        // A null list is ignored, keeping the current issues.
        if(filteredItems != null) {
            this.issues = filteredItems;
            new CustomIssueLoader().execute();

            notifyDataSetChanged();
        }
    }
	
	@Override
	public int getCount() {
        // A null list counts as empty.
        return (issues != null) ? issues.size() : 0;
	}

	@Override
	public Object getItem(int position) {
	    return issues.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		final Issue issue = issues.get(position);
		
        final CardViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_issue_home, viewGroup, false);
            holder = new CardViewHolder(convertView);
            
            convertView.setTag(holder);

        } else {
            holder = (CardViewHolder) convertView.getTag();
        }
        TraceLog.verbose(TAG, "Load image for position " + position);

        bindCover(holder, issue);
        
        holder.primaryText.setText(issue.Name);
        // Every branch sets every control's visibility because a recycled holder keeps whatever
        // the previous issue left. Owned issues hide the price, show print unless the issue is
        // custom-only, and show custom only for custom issues with custom icons enabled.
        if(issue.isOwned()) {
        	holder.priceText.setVisibility(View.INVISIBLE);
        	
        	if(!issue.CustomOnly) {
        		holder.printButton.setVisibility(View.VISIBLE);
        	} else {
        		holder.printButton.setVisibility(View.GONE);
        	}
        	
        	if(issue.Custom && customIconsEnabled) {
        		holder.customButton.setVisibility(View.VISIBLE);
        	} else {
        		holder.customButton.setVisibility(View.INVISIBLE);
        	}
        	
        	holder.overflowButton.setVisibility(View.VISIBLE);
        } else if(issue.isFree()) {
            holder.priceText.setVisibility(View.VISIBLE);
        	holder.priceText.setText(R.string.store_free);
        	
        	holder.printButton.setVisibility(View.INVISIBLE);
        	holder.customButton.setVisibility(View.INVISIBLE);
        	holder.overflowButton.setVisibility(View.INVISIBLE);
        	
        } else {
            holder.priceText.setVisibility(View.VISIBLE);
        	
        	// A missing price shows as blank text, which also clears a price left by a recycled
        	// card.
        	if(issue.humanPrice != null) {
                holder.priceText.setText(issue.humanPrice);
            } else {
                holder.priceText.setText("");
            }
        	
            holder.printButton.setVisibility(View.INVISIBLE);
        	holder.customButton.setVisibility(View.INVISIBLE);
        	holder.overflowButton.setVisibility(View.INVISIBLE);
        }
        
        // Null means never checked; a checked card loses its overflow button, overriding the
        // branches above.
        if(checkedItems.get(position) != null && checkedItems.get(position) == true)
        {
        	holder.overflowButton.setVisibility(View.GONE);
        }
        
        bindPopupMenu(holder.overflowButton, position);
        
        updatePinCounts(position, holder.printButton, holder.customButton);
        
        // The hardware layer is drawn with the greyscale paint, so such cards appear grey; other
        // cards reset the layer type because the view may be recycled.
        if(IssueStore.isHardwareLayerNeeded(context, issues.get(position)))
        {
        	 convertView.setLayerType(View.LAYER_TYPE_HARDWARE, greyPaint);
        }
        else
        {
        	convertView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        
        return convertView;
    }

    /**
     * Skips the request only when the same cover URL is already showing. A different URL cancels
     * the old request and blanks the image first; a holder with no earlier load, or one without a
     * URL, just starts a new load.
     */
    private void bindCover(CardViewHolder holder, Issue issue){
        if(holder.coverLoad != null && holder.coverLoad.getUrl() != null) {
            if(holder.coverLoad.getUrl().equals(issue.getLowCoverUrl()) && holder.coverImage.getDrawable() != null){
                TraceLog.verbose(TAG, "Image url is the same, don't reload");
                return;
            } else {
                TraceLog.verbose(TAG, "Image url is different, cancel existing request");
                holder.coverLoad.cancel();
                holder.coverImage.setImageBitmap(null); // clear the old cover so it isn't shown for this issue
            }
        }

        TraceLog.verbose(TAG, "Load image: " + issue.Id);
        holder.coverLoad = downloader.load(issue.getLowCoverUrl(), holder.coverImage, false);
    }
    
    private void updatePinCounts(int position, PinProgressButton pinBtn, PinProgressButton pinBtnCustom) 
    {
    	   try
           {
    		   // The bounds checks let a row with no matching entry skip its button, and each
    		   // button has its own try so a failure on one still updates the other. A button
    		   // counts as checked once its progress is above 0, for example at 35.
    		   if(issues != null && issues.size() > position)
               {
                   pinBtn.setProgress(IssueFiles.getDownloadPercent(context, issues.get(position)));
                   pinBtn.setChecked(pinBtn.getProgress() > 0);
               }
           }
           catch(Exception e)
           {
               e.printStackTrace();
           }
    	   
    	   try
           {
    		   if(customIssues != null && customIssues.size() > position)
               {
                   // The custom entry is taken from the same position as the issue, relying on the
                   // loader's one-entry-per-issue alignment.
                   pinBtnCustom.setProgress(IssueFiles.getCustomDownloadPercent(context, customIssues.get(position)));
                   pinBtnCustom.setChecked(pinBtnCustom.getProgress() > 0);
               }
           }
           catch(Exception e)
           {
               e.printStackTrace();
           }
    }
    
    @Override
    public void updatePinButtons(int position, PinProgressButton pinBtn, PinProgressButton pinBtnCustom)
    {
    	updatePinCounts(position, pinBtn, pinBtnCustom);
    }

    private class CustomIssueLoader extends AsyncTask<Void, Void, ArrayList<CustomIssue>>
    {
        // The issues as they were when the loader started; a filter that replaces them meanwhile
        // starts a loader of its own.
        private final ArrayList<Issue> loading = issues;

        @Override
        protected ArrayList<CustomIssue> doInBackground(Void... params) 
        {
            // One entry per issue, null unless the issue is both Custom and owned. An issue whose
            // load throws gets a null entry, so later entries keep their positions.
            ArrayList<CustomIssue> loaded = new ArrayList<CustomIssue>();

            for(int i=0;i< loading.size();i++)
            {
                CustomIssue ci = null;

                try
                {
                    if(loading.get(i).Custom && loading.get(i).isOwned())
                    {
                        IssueDataLoader issueDataLoader = new IssueDataLoader(context);
                        ci = issueDataLoader.loadCustomIssue(loading.get(i));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                loaded.add(ci);
            }

            return loaded;
        }

        @Override
        protected void onPostExecute(ArrayList<CustomIssue> result) 
        {
        	// The list is handed over filled, on the UI thread that binds the cards.
        	customIssues = result;
        	// Rebinds visible cards so the custom pin buttons pick up the loaded progress.
        	notifyDataSetChanged();
        }
    }

	/**
	 * Sections are runs of equal subcategory names, so a name that returns after another starts a
	 * new section: A, A, B, A gives A, B, A. The list is rebuilt on each call.
	 */
	@Override
	public Object[] getSections() {
		String last = "";
		List<String> sections = new ArrayList<String>();
		for(Issue issue : issues){
			if(!issue.ContentSubCategoryName.equals(last)){
				last = issue.ContentSubCategoryName;
				sections.add(last);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// An out-of-range section maps to position 0. Otherwise this returns the first issue of the
		// section's run, counting runs as getSections does.
		if(section < this.getSections().length) {
			String last = "";
			int run = -1;
			int index = 0;
			for(Issue issue : issues) {
				// The run counter only advances when the name changes, because && skips the
				// increment otherwise. For A, A, B, A and section 1, runs start at index 0 (run 0)
				// and index 2 (run 1), so 2 is returned.
				if(!issue.ContentSubCategoryName.equals(last) && ++run == section){
					return index;
				}
				last = issue.ContentSubCategoryName;
				++index;
			}
			return 0;
		} else {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		if(position < this.issues.size()){
			String last = "";
			int index = -1;
			// Counts the runs up to the position, as getSections builds them; the position's run
			// is the last one counted.
			for(Issue issue : this.issues.subList(0, position + 1)) {
				// For A, A, B, A and position 3, the count rises at indices 0, 2 and 3, giving
				// section 2.
				if(!issue.ContentSubCategoryName.equals(last)){
					last = issue.ContentSubCategoryName;
					++index;
				}
			}
			// Also 0 when no section has begun, as it is for an out-of-range position.
			return Math.max(index, 0);
		} else {
			return 0;
		}
	}
}
