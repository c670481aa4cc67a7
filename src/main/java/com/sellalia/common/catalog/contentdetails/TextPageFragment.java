/*
 * Base for static text pages. Subclasses give a title string and a raw text resource, and
 * loadContent reads that resource line by line into styled text. A line may start with a prefix
 * marking a heading, a bold line or a bullet, or it may hold a link marker. A link click calls
 * linkListener, which a subclass may set. Both layouts run the same load.
 */
package com.sellalia.common.catalog.contentdetails;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class TextPageFragment extends BaseCatalogFragment {
  private TextView pageText;

  @Override
  protected final int getLayoutId() {
    return R.layout.side_drawer_text_page;
  }

  @Override
  protected void setupTabletLayout() {
    loadContent();
  }

  @Override
  protected void setupPhoneLayout() {
    loadContent();
  }

  /**
   * Reads the raw text resource line by line, turning the "h::", "b::" and "bp::" prefixes
   * and "&lt;cs&gt;target::text&lt;/cs&gt;" links into spans.
   */
  private void loadContent() {
    pageText = (TextView) rootView.findViewById(R.id.page_text);
    // LinkMovementMethod is needed for ClickableSpan clicks to register.
    pageText.setMovementMethod(LinkMovementMethod.getInstance());
    final int titleRes = getTitleRes();
    ((TextView) rootView.findViewById(R.id.header_text)).setText(titleRes);
    final int contentRes = getContentRes();
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    final InputStream inputStream = getResources().openRawResource(contentRes);
    final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // A newline goes before every line but the first, so the text never ends with one.
        if (ssb.length() > 0) {
          ssb.append('\n');
        }
        if (line.startsWith("h::")) {
          final String text = line.substring(3);
          final int start = ssb.length();
          ssb.append(text);
          ssb.setSpan(new RelativeSizeSpan(1.4f), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          // The newline after a heading carries a span that lowers bottom and descent by 15 px,
          // tightening the space below. The next line then adds a further newline.
          ssb.append('\n');
          ssb.setSpan(new LineHeightSpan() {
            @Override
            public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
              fm.bottom -= 15;
              fm.descent -= 15;
            }
          }, start + text.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (line.startsWith("b::")) {
          final String text = line.substring(3);
          final int start = ssb.length();
          ssb.append(text);
          ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (line.startsWith("bp::")) {
          final String text = line.substring(4);
          int start = ssb.length();
          ssb.append(text);
          // The bullet's gap to the text is 25 px.
          int leadingMargin = 25;
          ssb.setSpan(new BulletSpan(leadingMargin), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (line.contains("<cs>")) {
          int start = ssb.length();
          final int open = line.indexOf("<cs>");
          final int endLen = "</cs>".length();
          final int close = line.indexOf("</cs>");
          final String stPart = line.substring(0, open);
          final String enPart = line.substring(close + endLen);

          // open + endLen - 1 equals open + 4, the length of "<cs>". For "See <cs>privacy::our
          // policy</cs>." this gives token "privacy::our policy", url "privacy", and the visible
          // text "See our policy.".
          String token = line.substring(open + endLen - 1, close);
          final int delim = token.indexOf("::");
          final String url = token.substring(0, delim);
          final String text = token.substring(delim + 2);
          ssb.append(stPart);
          ssb.append(text);
          ssb.append(enPart);
          // The link starts after the text before the tag and ends before the text after it,
          // covering only the visible link text.
          final int linkStart = start + open;
          final int linkEnd = ssb.length() - enPart.length();
          ssb.setSpan(new ClickableSpan() {
            @Override
            public final void onClick(View view) {
              if (linkListener != null) {
                linkListener.onLinkClick(url);
              }
            }
          }, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          // Links keep the page's current text color.
          ssb.setSpan(new ForegroundColorSpan(pageText.getCurrentTextColor()), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
          ssb.append(line);
        }
      }
    } catch (final IOException e) {
      // After a read error the text read so far is still shown.
      DebugLog.logException(fragmentClass, "Error reading settings text file", e);
    } finally {
      try {
        reader.close();
      } catch (final IOException e) {
        DebugLog.logException(fragmentClass, "Error closing settings text file", e);
      }
    }
    pageText.setText(ssb);
  }

  /**
   * Read when a link is clicked. While it is null, link clicks do nothing.
   */
  TextPageFragment.LinkListener linkListener;

  protected abstract int getTitleRes();

  protected abstract int getContentRes();

  public interface LinkListener {
    void onLinkClick(String url);
  }
}
