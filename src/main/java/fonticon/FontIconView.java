/*
 * Shows one glyph from an icon font in a centered TextView, or a bullet in the default typeface
 * when the glyph can't be shown. setIcon checks the code point, gets the typeface from FontCache,
 * turns the code point into text and applies it. A bad code point, a missing typeface or any
 * exception goes to showFallback, and both paths use the same color and 22sp size.
 */
package fonticon;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import font.FontCache;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import util.LogUtils;

import android.widget.TextView;

public final class FontIconView extends TextView {
   public FontIconView(Context context) {
      super(context, null, 0);
      // 17 is Gravity.CENTER (CENTER_HORIZONTAL 1 plus CENTER_VERTICAL 16), so the glyph sits in
      // the middle of the view.
      this.setGravity(17);
      this.setText("");
   }

   public final void showFallback(int color) {
      this.setText("●");
      // Resetting the typeface draws the bullet in the default font rather than in an icon font
      // left by an earlier setIcon.
      this.setTypeface(Typeface.DEFAULT);
      this.setTextColor(color);
      this.setTextSize(22.0F);
      Log.d("FontIconView", "已设置回退图标");
   }

   public final void setIcon(int codePoint, String fontFamily, int fallbackColor) {
      try {
         Log.d("FontIconView", "开始设置图标: codePoint=" + codePoint + ", fontFamily=" + fontFamily);
         String text;
         String message;
         // Zero and negative values are rejected before any font lookup; codePoint=0 logs an error
         // and shows the bullet.
         if (codePoint <= 0) {
            StringBuilder invalidMessage = new StringBuilder("无效的codePoint: ");
            text = invalidMessage.append(codePoint).toString();
            Log.e("FontIconView", text);
            this.showFallback(fallbackColor);
         } else {
            ConcurrentHashMap typefaceCache = FontCache.typefaceCache;
            Context context = this.getContext();
            Typeface typeface = FontCache.loadTypeface(context, fontFamily);
            if (typeface == null) {
               StringBuilder loadFailedMessage = new StringBuilder("设置图标失败: 无法加载字体 ");
               Log.e("FontIconView", loadFailedMessage.append(fontFamily).toString());
               this.showFallback(fallbackColor);
            } else {
               // If the conversion below throws, showFallback sets the typeface back to default.
               this.setTypeface(typeface);

               try {
                  text = FontCache.codePointToString(codePoint);
                  IntStream codePointStream = text.codePoints();
                  // The code points are logged as numbers because the glyph itself may not print
                  // readably.
                  int[] codePoints = codePointStream.toArray();
                  String codePointsText = Arrays.toString(codePoints);
                  message = "codePoint " + codePoint + " 转换为字符: '" + codePointsText + "'";
                  Log.d("FontIconView", message);
                  this.setText(text);
                  // The fallbackColor argument colors the icon as well, not only the fallback.
                  this.setTextColor(fallbackColor);
                  this.setTextSize(22.0F);
                  Log.d("FontIconView", "成功设置图标: codePoint=" + codePoint + ", fontFamily=" + fontFamily);
               } catch (Exception textException) {
                  StringBuilder textFailedMessage = new StringBuilder("设置图标文本失败: ");
                  Log.e("FontIconView", textFailedMessage.append(textException.getMessage()).toString(), textException);
                  this.showFallback(fallbackColor);
               }
            }
         }
      } catch (Exception exception) {
         // Catches failures outside the inner text block, such as an exception from loading the
         // typeface.
         LogUtils.logError("设置图标失败: ", exception.getMessage(), "FontIconView", exception);
         this.showFallback(fallbackColor);
      }
   }
}
