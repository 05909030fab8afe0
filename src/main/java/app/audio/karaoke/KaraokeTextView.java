/*
 * Shows one karaoke page as styled text with an optional image above or below it and clickable
 * links. Callers set the blob, then call paginate, which merges the leading paragraphs into one
 * KaraokePage and stores it through setPageText, and then call layoutPage to render that page.
 * Every size is measured in ems of the chosen font size (large, or medium for any other value),
 * and in landscape the width is scaled by the pager's layout weight.
 */
package app.audio.karaoke;

import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.book.Book;
import app.book.PublicationHost;
import app.concurrency.ReaderUtils;
import app.content.AppLocator;
import app.reader.views.MessageDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.dalnotra.reader.ui.OpenSansTextView;
import uk.nimbl.eesforschools.R;

public class KaraokeTextView extends OpenSansTextView {
	public final Canvas canvas = new Canvas();
	public KaraokePage pageText = null;
	public Book.Blob blob;
	public List<Object> pendingObjects = new ArrayList<Object>();
	/**
	 * 1 means large text. Every other constructor value becomes 2, medium.
	 */
	public int fontSizeMode;

	public KaraokeTextView(Context context, String fontSize) {
		super(context);

		if ("large".equals(fontSize)) {
			fontSizeMode = 1;
		} else {
			fontSizeMode = 2;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize());
		setLineSpacing(0f, getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier));
	}

	/**
	 * Converts an em resource to pixels at the current font size, rounded to nearest. Example:
	 * font size 20px and dimen 1.23 give 24.6 + 0.5, which becomes 25.
	 */
	public final int dimenPx(int res) {
		return (int) (getFontSize() * getResources().getDimension(res) + 0.5f);
	}

	/**
	 * Fills this view with the leading paragraphs, up to a page break or a second image,
	 * and returns the paragraphs that remain.
	 */
	public List<KaraokePage> paginate(List<KaraokePage> paragraphs) {
		int contentWidth = getKaraokeContentWidth() - 2 * dimenPx(R.dimen.karaoke_padding_left_right_ems);
		int lastOffsetParagraph = -1;
		List<KaraokePage> remainingParagraphs = new Vector<KaraokePage>(0);

		setWidth(contentWidth);

		// Each pass rebuilds the page from scratch out of paragraphs 0 to offset, so the page
		// stored last holds every paragraph up to where the loop stopped.
		for (int offset = 0; offset < paragraphs.size(); offset++) {
			StringBuffer text = new StringBuffer();
			KaraokePage page = new KaraokePage();
			int textOffset = 0;

			for (KaraokePage paragraph : paragraphs.subList(0, offset + 1)) {
				if (paragraph.text != null) {
					// Only paragraphs with text set the page's times: the first one's start and
					// the last one's end.
					if (page.startTime == -1)
						page.startTime = paragraph.startTime;
					page.endTime = paragraph.endTime;
				}
				if (paragraph.marked) {
					page.marked = true;
				}
				if (paragraph.fontStyle != null) {
					page.fontStyle = paragraph.fontStyle;
				}
				// The first image paragraph supplies the page image, and its text, timings and
				// links are left out. A later image paragraph on the same page goes through the
				// text branch instead.
				if (page.imagePath == null && paragraph.imagePath != null) {
					page.imagePath = paragraph.imagePath;
					page.imageAlign = paragraph.imageAlign;
				} else if (!paragraph.pageBreak) {
					if (paragraph.wordTimings.size() > 0) {
						// Each copied timing pairs the offset where word i ends with the time of
						// word i-1, or the paragraph start for the first word. Example: text "ab
						// cd" with timings (100,0),(200,3) and start 50 gives (50,3) and (100,5),
						// shifted by textOffset.
						for (int i = 0; i < paragraph.wordTimings.size(); i++) {
							KaraokePage.WordTiming timing = new KaraokePage.WordTiming(-1, -1);
							timing.charOffset = (i < paragraph.wordTimings.size() - 1
									? paragraph.wordTimings.get(i + 1).charOffset
									: paragraph.text.length()) + textOffset;
							timing.time = i > 0 ? paragraph.wordTimings.get(i - 1).time : paragraph.startTime;
							page.wordTimings.add(timing);
						}
					} else {
						page.wordTimings.add(new KaraokePage.WordTiming(paragraph.startTime,
								(paragraph.text == null ? 0 : paragraph.text.length()) + textOffset));
					}

					if (paragraph.links.size() > 0) {
						for (int i = 0; i < paragraph.links.size(); i++) {
							KaraokePage.Link origLink = paragraph.links.get(i);
							// Link starts move by textOffset so they point into the merged page
							// text. Lengths stay the same.
							KaraokePage.Link link = new KaraokePage.Link(
									origLink.start + textOffset, origLink.length, origLink.target);
							page.links.add(link);
						}
					}

					if (paragraph.text != null) {
						text.append(paragraph.text);
						// A bare paragraph break "\n\n" is joined with no space. Every other
						// paragraph gets one separator space.
						if (!paragraph.text.equals("\n\n")) {
							text.append(' ');
						}
					}

					// Counts the separator, so "Hello" then "world" puts the second paragraph at
					// offset 6.
					textOffset = text.length();
				}
			}

			// Drops the last separator so the page text does not end in a space. Word and link
			// offsets computed earlier are unchanged.
			if (text.toString().endsWith(" ")) {
				text.setLength(text.length() - 1);
			}

			page.text = text.toString();

			lastOffsetParagraph = offset;

			// A page-break paragraph adds only its times and flags, and it ends the page.
			if (paragraphs.get(lastOffsetParagraph).pageBreak) {
				setPageText(page);
				break;
			}

			// Two consecutive images do not share a page
			if (page.imagePath != null && (offset+1) < paragraphs.size() &&
					paragraphs.get(offset+1).imagePath != null) {
				setPageText(page);
				break;
			}

			setPageText(page);
		}

		// Stays -1 only when the loop never ran. When every paragraph was used, the empty list is
		// returned.
		if (lastOffsetParagraph != -1) {
			if (lastOffsetParagraph < (paragraphs.size() - 1)) {
				// Return the rest of the paragraphs for the next KaraokeTextView
				remainingParagraphs = paragraphs.subList(lastOffsetParagraph + 1, paragraphs.size());
			}
		} else {
			setPageText(paragraphs.get(0));
			remainingParagraphs = paragraphs.subList(1, paragraphs.size());
		}

		return remainingParagraphs;
	}

	public void layoutPage() {
		if (pageText != null) {
			if (pageText.text != null) {
                /* Replace leading line breaks with zero-width spaces */
				for (int i = 0; i < pageText.text.length(); i++) {
					StringBuilder pageTextTemp = new StringBuilder(pageText.text);
					if (pageTextTemp.charAt(i) == '\n') {
						pageTextTemp.setCharAt(i, (char) 8203);//zero-width space
						pageText.text = pageTextTemp.toString();
					} else
						break;
				}
                /* Replace trailing line breaks with zero-width spaces */
				for (int i = pageText.text.length() - 1; i > -1; i--) {
					StringBuilder pageTextTemp = new StringBuilder(pageText.text);
					if (pageTextTemp.charAt(i) == '\n') {
						pageTextTemp.setCharAt(i, (char) 8203);//zero-width space
						pageText.text = pageTextTemp.toString();
					} else
						break;
				}
				setText(pageText.text, BufferType.SPANNABLE);
			}

			if (pageText.imagePath != null) {
				// Resolved through the blob's karaoke image folder, so setBlob must be called
				// before layoutPage.
				String imagePath = blob.getPathFor(blob.karaokeSettings.imageDir + pageText.imagePath);
				PublicationHost app = AppLocator.getPublicationHost(getContext());
				InputStream is;
				Drawable d = null;

				try {
					is = app.getPublication().openStream(imagePath);
					d = Drawable.createFromStream(is, null);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Uses the full content width, not the width minus side padding.
				int maxWidth = getKaraokeContentWidth();
				int width = -1;
				int height = -1;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try (InputStream bounds = app.getPublication().openStream(imagePath)) {
					BitmapFactory.decodeStream(bounds, null, options);
					height = options.outHeight;
				} catch (Exception e) {
				}
				// If decoding fails, height stays -1 and the guard
				// below skips the image.
				final float imageHeight = height;

				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try (InputStream bounds = app.getPublication().openStream(imagePath)) {
					BitmapFactory.decodeStream(bounds, null, options);
					width = options.outWidth;
				} catch (Exception e) {
				}

				// Scales the image to the content width and keeps its aspect ratio. Example: a
				// 400x300 image at width 800 gets height 600. A failed bounds decode gives a value
				// of zero or less, and the image is skipped.
				int maxHeight = (int) ((imageHeight / width) * maxWidth);

				if (d != null && maxWidth > 0 && maxHeight > 0) {
					d.setBounds(0, 0, maxWidth, maxHeight);

					if (pageText.imageAlign == 1) {
						setCompoundDrawablePadding(dimenPx(R.dimen.karaoke_image_padding_top_ems));
					} else {
						// Bottom-aligned images are pushed to the screen's bottom edge, so the
						// text height is measured with a StaticLayout at the same width and line
						// spacing as the view.
						int contentWidth = getKaraokeContentWidth() - 2 * dimenPx(R.dimen.karaoke_padding_left_right_ems);
						StaticLayout layout = new StaticLayout(pageText.text, getPaint(), contentWidth,
								Layout.Alignment.ALIGN_NORMAL, getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier), 0f, true);
						layout.draw(canvas);
						int textHeight = layout.getHeight();
						boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
						// In landscape the action bar height is taken off the screen height.
						int viewHeight = getContext().getResources().getDisplayMetrics().heightPixels - (landscape ? ReaderUtils.getActionBarHeight(getContext()) : 0);
						int paddingTop = dimenPx(R.dimen.karaoke_page_padding_top_ems);
						int paddingBottom = dimenPx(R.dimen.karaoke_image_padding_bottom_ems);

						// Example: screen 1200, top padding 40, text 300, image 600, bottom
						// padding 30. The total of 970 fits, so the padding is 1200-40-300-600 =
						// 260. When the total does not fit, only the plain bottom padding is used.
						if ((textHeight + paddingTop + maxHeight + paddingBottom) < viewHeight) {
							setCompoundDrawablePadding(viewHeight - paddingTop - textHeight - maxHeight);
						} else {
							setCompoundDrawablePadding(paddingBottom);
						}
					}
					// Only alignments 1 and 3 attach the image, at the top or the bottom.
					setCompoundDrawables(null, pageText.imageAlign == 1 ? d : null, null, pageText.imageAlign == 3 ? d : null);
				}
			}
			if (!pageText.links.isEmpty()) {
				for (final KaraokePage.Link link : pageText.links) {
					// The cast works because the text was set with BufferType.SPANNABLE above.
					final Spannable spannable = (Spannable) getText();

					setMovementMethod(LinkMovementMethod.getInstance());
					spannable.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							// Quietly does nothing if the context does not unwrap to a
							// FragmentActivity. Otherwise it shows the linked words and the link
							// target in a message dialog.
							FragmentActivity a = ReaderUtils.unwrapContextAs(KaraokeTextView.this.getContext(), FragmentActivity.class);
							if (a == null) {
								return;
							}
							MessageDialogFragment.showMessage(a.getSupportFragmentManager(),
									KaraokeTextView.this.getText().subSequence(link.start, link.start +
											link.length).toString(), link.target);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							// Link text gets the karaoke clickable colour and no underline.
							ds.setColor(getResources().getColor(R.color.karaoke_clickable));
							ds.setUnderlineText(false);
						}
					}, link.start, link.start + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	public KaraokePage getPageText() {
		return pageText;
	}

	public void setPageText(KaraokePage pageText) {
		// Also sets the italic or normal typeface. When the page has an image at the top or
		// bottom, the padding on that side is set to zero so the image sits flush with the edge.
		this.pageText = pageText;

		// Reset the paddings.
		if ("italic".equals(pageText.fontStyle)) {
			setTypeface(null, Typeface.ITALIC);
		} else {
			setTypeface(null, Typeface.NORMAL);
		}
		int right = dimenPx(R.dimen.karaoke_padding_left_right_ems);
		int top = dimenPx(R.dimen.karaoke_page_padding_top_ems);
		int bottom = dimenPx(R.dimen.karaoke_page_padding_bottom_ems);
		if (pageText.imagePath != null) {
			if (pageText.imageAlign == 1) {// top
				top = 0;
			}
			if (pageText.imageAlign == 3) {// bottom
				bottom = 0;
			}
		}
		setPadding(right, top, right, bottom);
	}

	public void setBlob(Book.Blob karaokeContent) {
		blob = karaokeContent;
	}

	private float getFontSize() {
		if (fontSizeMode == 1)
			return getResources().getDimension(R.dimen.karaoke_font_size_large);
		return getResources().getDimension(R.dimen.karaoke_font_size_medium);
	}

	private int getKaraokeContentWidth() {
		int width = getContext().getResources().getDisplayMetrics().widthPixels;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Share of the screen width given to the pager in the landscape layout
			View v = LayoutInflater.from(getContext()).inflate(R.layout.blob_layout_karaoke_activity, null);
			if (v != null) {
				v = v.findViewById(R.id.blob_karaoke_pager);
				if (v != null) {
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
					width = (int) ((p.weight / 100f) * width);
				}
			}
		}

		return width;
	}
}
