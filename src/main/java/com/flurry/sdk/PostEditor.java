/*
 * Lets a user edit a text or image post, pick a location name from a list, and submit it. The
 * constructor fixes the mode from the post type and records the screen size. `show` builds the
 * views into a dialog. `buildContent` runs again each time the location list is left, so every
 * view field is replaced on each call. Typed text survives the swap through the saved-text fields,
 * but the location label resets to the first list entry before any chosen entry overwrites it.
 * Posting copies the fields into the post, starts a location timeout and runs a submit task.
 */
package com.flurry.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;

/**
 * Builds the post editor inside `container` and swaps it for a location picker and back by
 * clearing and rebuilding the views. `show` assigns `dialog` and `container`.
 */
public class PostEditor {

	private static final String TAG = PostEditor.class.getName();
	private int screenWidth;
	int screenHeight;
	/**
	 * Chooses which input field is read and whether `post` is cast to `ImagePostData` or
	 * `TextPostData`; it is set only in the constructor.
	 */
	boolean imageMode = false;
	Dialog dialog;
	static final int SMALL_PAD = ViewUtils.dpToPx(5);
	static final int MEDIUM_PAD = ViewUtils.dpToPx(10);
	static final int LARGE_PAD = ViewUtils.dpToPx(15);
	RelativeLayout container;
	PostData post = null;
	ImageView thumbnail;
	EditText textInput;
	EditText imageTextInput;
	/**
	 * Holds text typed before the location list opened, so the rebuilt editor can restore it; once
	 * non-empty it wins over the post's own text.
	 */
	String savedText;
	String savedImageText;
	/**
	 * Its text becomes `post.locationName` when the post is submitted.
	 */
	TextView locationLabel;
	/**
	 * Location names; the first is the default, so the list must not be empty because
	 * `buildContent` reads index 0.
	 */
	List<String> items;
	RelativeLayout dialogRoot = null;

	public PostEditor(final PostData postIn, final List<String> sortedKeys) {
		if (postIn.getType().equals(PostData.PostType.IMAGE_POST)) {
			imageMode = true;
		}
		post = postIn;
		items = sortedKeys;

		// Metrics are read once here, so heights derived from `screenHeight` in `buildContent` use
		// the size at construction time.
		DisplayMetrics dm = ViewUtils.getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Shows the editor in a dialog on the host activity; cancelling it completes the callback.
	 */
	public final void show(Activity activity, Callback callback) {
		// Assigned before building because the click listeners created in `buildContent` use the
		// `container` field, not the parameter.
		container = new RelativeLayout(activity);
		buildContent(activity, container);
		// `dialog` is assigned after building; the listeners read it only when clicked, which is
		// after `show`.
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(container);
		// Runs when the dialog is cancelled, for example by the back key; `dismiss()` calls made
		// by the buttons do not trigger it.
		dialog.setOnCancelListener(new CancelListener(this, callback));
		dialog.show();
	}

	/**
	 * Adds a fresh view tree to `parent` and reassigns `thumbnail`, the active input field and
	 * `locationLabel`, so callers clear `parent` first, as the listeners here do.
	 */
	final void buildContent(final Context context, ViewGroup parent) {
		LinearLayout content = new LinearLayout(context);
		content.setBackgroundColor(Color.WHITE);
		content.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		content.setOrientation(LinearLayout.VERTICAL);
		parent.addView(content);

		RelativeLayout headerView = new RelativeLayout(context);
		headerView.setBackgroundColor(Color.parseColor("#36465d"));

		content.addView(headerView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.dpToPx(50)));

		Button cancelButton = new Button(context);
		cancelButton.setText(LocalizedStrings.getCancelText());
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		cancelButton.setPadding(LARGE_PAD, MEDIUM_PAD, MEDIUM_PAD, MEDIUM_PAD);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams cancelButtonLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		cancelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		headerView.addView(cancelButton, cancelButtonLayoutParams);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing does not run `CancelListener`, so this path logs the cancellation
				// itself and does not complete the callback.
				dialog.dismiss();
				EventLogger.logEvent(EventType.kPostCancelled, post.postId, "Post cancelled.");
			}
		});

		ImageView flurryLogo = new ImageView(context);
		flurryLogo.setPadding(0, MEDIUM_PAD, 0, MEDIUM_PAD);
		flurryLogo.setImageBitmap(BitmapResources.getLogoBitmap());
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		logoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		headerView.addView(flurryLogo, logoLayoutParams);

		Button doneButton = new Button(context);
		doneButton.setText(LocalizedStrings.getPostText());
		doneButton.setTextColor(Color.WHITE);
		doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		doneButton.setPadding(LARGE_PAD, MEDIUM_PAD, MEDIUM_PAD, MEDIUM_PAD);
		doneButton.setGravity(Gravity.CENTER);
		doneButton.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams doneButtonLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		doneButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		headerView.addView(doneButton, doneButtonLayoutParams);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only non-empty input is copied, so clearing the field keeps the post's earlier
				// text: a post holding "Hi" with an emptied field still holds "Hi".
				if (imageMode) {
					if (!TextUtils.isEmpty(imageTextInput.getText().toString())) {
						((ImagePostData) post).text = imageTextInput.getText().toString();
					}
				} else {
					if (!TextUtils.isEmpty(textInput.getText().toString())) {
						((TextPostData) post).text = textInput.getText().toString();
					}
				}
				// The label shows either the first list entry or the entry picked in the location
				// list.
				post.locationName = locationLabel.getText().toString();

				// Show a progress dialog and start the location timeout before submitting
				PostData postData = post;
				postData.progressDialog = new ProgressDialog(context);
				postData.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				postData.progressDialog.setCancelable(true);
				postData.progressDialog.setCanceledOnTouchOutside(false);
				// An earlier timer is cancelled so only one timeout task is pending if posting
				// happens again.
				if (postData.locationTimer != null) {
					postData.locationTimer.cancel();
					postData.locationTimer = null;
				}
				Logger.log(4, PostData.TAG, "Register location timer");
				postData.locationTimer = new Timer();
				// The timeout task runs after 10000 ms, that is 10 seconds, unless the timer is
				// cancelled first.
				postData.locationTimer.schedule(new PostData.LocationTimeoutTask(postData), 10000L);
				postData.progressDialog.show();
				// The submit task runs through `TaskRunner` after the spinner is showing.
				TaskRunner.getInstance().execute(new PostData.SubmitTask(postData));
			}
		});

		if (imageMode) {
			LinearLayout imageContent = new LinearLayout(context);
			imageContent.setOrientation(LinearLayout.HORIZONTAL);
			// The row takes a quarter of the screen height, for example 1920 / 4 = 480 px.
			content.addView(imageContent, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, screenHeight / 4));
			ImagePostData imagePost = (ImagePostData) post;
			imageTextInput = new EditText(context);
			imageTextInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			imageTextInput.setTextColor(Color.parseColor("#444444"));
			imageTextInput.setBackgroundColor(Color.TRANSPARENT);
			// A width of 0 with weights 2 and 1 splits the row 2:1: two thirds for the text, one
			// third for the preview.
			LinearLayout.LayoutParams editLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			editLayoutParam.weight = 2;
			editLayoutParam.setMargins(0, SMALL_PAD, SMALL_PAD, SMALL_PAD);
			imageContent.addView(imageTextInput, editLayoutParam);
			// The initial content comes from the saved text first, then the post's text, and
			// otherwise a hint.
			if (TextUtils.isEmpty(savedImageText)) {
				if (TextUtils.isEmpty(imagePost.text)) {
					imageTextInput.setHint(LocalizedStrings.getImageTextHint());
				} else {
					imageTextInput.setText(imagePost.text);
				}
			} else {
				imageTextInput.setText(savedImageText);
			}

			ImageView imagePreview = new ImageView(context);
			imagePreview.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
			imageLayoutParam.weight = 1;
			imageLayoutParam.setMargins(0, LARGE_PAD, MEDIUM_PAD, LARGE_PAD);
			imageContent.addView(imagePreview, imageLayoutParam);

			// The preview image is loaded by posting the task to `TaskRunner`'s handler, not
			// inline.
			LocalizedStrings.ImageLoadTask task = new LocalizedStrings.ImageLoadTask(imagePost.content, imagePreview);
			TaskRunner.getInstance().handler.post(task);
		} else {
			LinearLayout textContent = new LinearLayout(context);
			textContent.setOrientation(LinearLayout.VERTICAL);
			content.addView(textContent, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			TextPostData textPost = (TextPostData) post;
			textInput = new EditText(context);
			textInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textInput.setTextColor(Color.BLACK);
			textInput.setBackgroundColor(Color.TRANSPARENT);
			textInput.setGravity(Gravity.CENTER_VERTICAL);
			textInput.setPadding(MEDIUM_PAD, MEDIUM_PAD, 0, MEDIUM_PAD);
			// Uses the same order as image mode: saved text, then the post's text, then a hint.
			if (TextUtils.isEmpty(savedText)) {
				if (!TextUtils.isEmpty(textPost.text)) {
					textInput.setText(textPost.text);
				} else {
					textInput.setHint(LocalizedStrings.getTextHint());
				}
			} else {
				textInput.setText(savedText);
			}

			LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			textContent.addView(textInput, textParam);
			View line = new View(context);
			line.setBackgroundColor(Color.GRAY);
			textContent.addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.dpToPx(1)));

			// Shows the post content over 3 lines; it is not focusable, so the user cannot edit
			// it, and its value is never read back.
			EditText text = new EditText(context);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			text.setTextColor(Color.BLACK);
			text.setPadding(MEDIUM_PAD, MEDIUM_PAD, 0, MEDIUM_PAD);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setText(textPost.content);
			text.setLines(3);
			text.setFocusable(false);
			textContent.addView(text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		// `get(0)` throws `IndexOutOfBoundsException` if the list is empty.
		String key = items.get(0);
		View line2 = new View(context);

		line2.setBackgroundColor(Color.GRAY);
		content.addView(line2, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.dpToPx(1)));
		RelativeLayout locationView = new RelativeLayout(context);

		content.addView(locationView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.dpToPx(55)));

		thumbnail = new ImageView(context);
		// Id 100 lets `locationLabel` be placed to the right of the thumbnail through `RIGHT_OF`.
		thumbnail.setId(100);
		RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(36),
				ViewUtils.dpToPx(36));
		thumbLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		thumbLayoutParams.setMargins(MEDIUM_PAD, 0, MEDIUM_PAD, 0);

		locationView.addView(thumbnail, thumbLayoutParams);

		ImageLoader.getInstance().load(key, thumbnail);

		locationLabel = new TextView(context);
		locationLabel.setText(key);
		locationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		locationLabel.setGravity(Gravity.CENTER);
		locationLabel.setTextColor(Color.parseColor("#444444"));
		RelativeLayout.LayoutParams locationLabelLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		locationLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, 100);
		locationView.addView(locationLabel, locationLabelLayoutParams);

		// Tapping this icon swaps the editor for the location list.
		ImageView arrow = new ImageView(context);
		arrow.setImageBitmap(BitmapResources.getAddBitmap());
		arrow.setPadding(MEDIUM_PAD, MEDIUM_PAD, MEDIUM_PAD, MEDIUM_PAD);

		RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(36),
				ViewUtils.dpToPx(36));
		arrowLayoutParams.setMargins(MEDIUM_PAD, 0, SMALL_PAD, 0);
		arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		locationView.addView(arrow, arrowLayoutParams);
		arrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Typed text is saved before `removeAllViews` drops the input, because
				// `buildContent` restores it from these fields on return.
				if (imageMode) {
					savedImageText = imageTextInput.getText().toString();
				} else {
					savedText = textInput.getText().toString();
				}

				container.removeAllViews();

				// Replace the editor with the location list
				LinearLayout content = new LinearLayout(context);
				content.setBackgroundColor(Color.WHITE);
				content.setOrientation(LinearLayout.VERTICAL);
				container.addView(content, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

				RelativeLayout headerView = new RelativeLayout(context);
				headerView.setBackgroundColor(Color.parseColor("#36465d"));

				content.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						ViewUtils.dpToPx(50)));

				ImageButton cancelButton = new ImageButton(context);
				cancelButton.setScaleType(ScaleType.CENTER_CROP);
				// Id 103 anchors the header title through `RIGHT_OF`.
				cancelButton.setId(103);
				cancelButton.setImageBitmap(BitmapResources.getBackBitmap());
				cancelButton.setBackgroundColor(Color.TRANSPARENT);
				cancelButton.setPadding(MEDIUM_PAD, MEDIUM_PAD, LARGE_PAD, MEDIUM_PAD);
				RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(
						ViewUtils.dpToPx(36), ViewUtils.dpToPx(36));
				cancelLayoutParams.setMargins(SMALL_PAD, 0, SMALL_PAD, 0);
				cancelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				cancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				headerView.addView(cancelButton, cancelLayoutParams);

				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Going back rebuilds the editor with the saved text, and the label resets
						// to the first location.
						container.removeAllViews();
						buildContent(context, container);
					}
				});

				TextView headerLabel = new TextView(context);
				headerLabel.setGravity(Gravity.CENTER);
				headerLabel.setText(LocalizedStrings.getTitle());
				headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				headerLabel.setTextColor(Color.WHITE);
				RelativeLayout.LayoutParams headerLabelLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				headerLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, 103);
				headerView.addView(headerLabel, headerLabelLayoutParams);

				ImageView flurryLogo = new ImageView(context);
				flurryLogo.setPadding(0, MEDIUM_PAD, 0, MEDIUM_PAD);
				flurryLogo.setImageBitmap(BitmapResources.getLogoBitmap());
				RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				logoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				headerView.addView(flurryLogo, logoLayoutParams);

				// The resource id is 0, but `getView` is overridden, so rows are built in code.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 0, items) {
					@Override
					public final View getView(int position, View convertView, ViewGroup parent) {
						View view = convertView;
						// A row is built only when there is no recycled view; a recycled row is
						// just rebound. Its children are found by ids 101 and 102.
						if (view == null) {
							view = new LinearLayout(context);
							((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
							((LinearLayout) view).setBackgroundColor(Color.WHITE);
							((LinearLayout) view).setPadding(MEDIUM_PAD, MEDIUM_PAD, MEDIUM_PAD, MEDIUM_PAD);
							((LinearLayout) view).setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT));
							ImageView icon = new ImageView(context);
							icon.setId(101);
							LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
									ViewUtils.dpToPx(30), ViewUtils.dpToPx(30));
							iconLayoutParams.setMargins(SMALL_PAD, 0, LARGE_PAD, 0);
							((LinearLayout) view).addView(icon, iconLayoutParams);
							TextView locationTitle = new TextView(context);
							locationTitle.setId(102);
							locationTitle.setTextColor(Color.BLACK);
							locationTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							locationTitle.setGravity(Gravity.CENTER);
							((LinearLayout) view).addView(locationTitle, new LinearLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
						}

						// Set the data to the view
						ImageView icon1 = (ImageView) view.findViewById(101);

						// Each bind loads the icon for this position's name, so a reused row shows
						// the new entry.
						ImageLoader.getInstance().load(items.get(position),
								icon1);
						TextView locationTitle = (TextView) view.findViewById(102);
						locationTitle.setText(items.get(position));
						return view;
					}
				};

				ListView listView = new ListView(context);
				listView.setDivider(null);
				listView.setDividerHeight(0);
				// The list takes a third of the screen height, for example 1920 / 3 = 640 px.
				content.addView(listView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, screenHeight / 3));

				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// The editor is rebuilt first, which resets the label and thumbnail to the
						// first entry; the lines after it then overwrite them. With items [A, B,
						// C], tapping C rebuilds with A, then sets C.
						container.removeAllViews();
						buildContent(context, container);

						locationLabel.setText(items.get(position));

						ImageLoader.getInstance().load(items.get(position), thumbnail);
					}
				});
			}
		});
	}

	/**
	 * Keeps the editor, to read the post id, and the callback to complete when the dialog is
	 * cancelled.
	 */
	static final class CancelListener implements DialogInterface.OnCancelListener {
		final Callback callback;
		final PostEditor editor;
	
		CancelListener(PostEditor postEditor, final Callback callback) {
			editor=postEditor;
			this.callback=callback;
		}
	
		/**
		 * Logs the cancellation with the post's id, then completes the callback.
		 */
		public final void onCancel(DialogInterface dialog) {
			EventLogger.logEvent(EventType.kPostCancelled, editor.post.postId, "Post cancelled");
			callback.complete();
		}
	}
}
