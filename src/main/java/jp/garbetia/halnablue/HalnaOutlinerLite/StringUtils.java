/*
 * Static string, text-layout and Android helpers: substring helpers that clamp out-of-range
 * indices, case-insensitive searches, int and colour parsing that report success through an
 * optional one-element boolean array, and quote-aware splitting. Display width is counted per code
 * point through isWideChar, and wrapText combines displayWidth with isHalfWidthPair and
 * isLineBreakAllowed to choose break points. applyMarkupSpans turns bracketed markup into spans.
 * The Context-based helpers read the installer, an app label and raw resources, and convert dp to
 * sp. The static preview length is read by firstLinePreview.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
  /**
   * Maximum number of chars firstLinePreview keeps from a line, counted in chars before tabs are
   * replaced and before trimming, not in display columns.
   */
  private static int previewLength = 30;
  
  /**
   * Inverts each RGB channel and forces alpha to 255, so 0x80FF0000 becomes opaque 0xFF00FFFF.
   */
  static int invertColor(int col) {
    return Color.argb(255, 255 - Color.red(col), 255 - Color.green(col), 255 - Color.blue(col));
  }
  
  // 0: unknown or side-loaded, 1: Google Play, 2: Amazon
  public static int getInstallerType(Context context) {
    // Returns 2 for any installer starting with com.amazon, 1 only for com.android.vending, and 0
    // for a null or any other installer name.
    final PackageManager manager = context.getPackageManager();
    
    String installer = manager.getInstallerPackageName(context.getPackageName());
    // The null check comes first because both comparisons below would otherwise dereference null.
    if (installer == null) return 0;
    if (installer.startsWith("com.amazon")) return 2;
    if ("com.android.vending".equals(installer)) return 1;
    
    return 0;
  }
  public static int dpToSp(Context context, int dpValue) {
    // Converts dp to pixels, then divides by the font-scaled density, truncating at both steps;
    // with density 2 and scaledDensity 2.5, 10 dp gives 20 px and then 8.
    int pxValue = (int)(dpValue * context.getResources().getDisplayMetrics().density);
    return (int)(pxValue / context.getResources().getDisplayMetrics().scaledDensity);
  }
  /**
   * Counts consecutive '.' characters from the start only, so "..a." gives 2, and null or "" gives
   * 0.
   */
  static int countLeadingDots(String text) {
    if (text == null) return 0;
    int count = 0;
    for (int i = 0; i < text.length(); i += 1) {
      if (!text.substring(i, i + 1).equals("."))
        break;
      count += 1;
    }
    return count;
  }
  static int indexOfIgnoreCase(String text, String at) {
    // Both strings are lowercased with the English locale, so the result is the index in the
    // lowercased text; -1 when not found.
    return text.toLowerCase(Locale.ENGLISH)
        .indexOf(at.toLowerCase(Locale.ENGLISH));
  }
  static int indexOfIgnoreCase(String text, String at, int fromIndex) {
    return text.toLowerCase(Locale.ENGLISH)
        .indexOf(at.toLowerCase(Locale.ENGLISH), fromIndex);
  }
  /**
   * A result of 0 is also a valid colour (fully transparent), so callers that care must pass a
   * success array to tell failure apart; success[0] is written only when the array is non-null.
   */
  static int parseColorOrZero(String colorString, boolean[] success) {
    // An empty string fails at once, before Color.parseColor is asked.
    if (colorString.length() == 0) {
      if (success != null)
        success[0] = false;
      return 0;
    }
    int color = 0;
    try {
      color = Color.parseColor(colorString);
    } catch (IllegalArgumentException e) {
      if (success != null)
        success[0] = false;
      return 0;
    }
    if (success != null)
      success[0] = true;
    return color;
  }
  
  /**
   * Holds one markup occurrence: the tag, the inner text, and its start and end offsets in the
   * original text.
   */
  private static class MarkupMatch {
    String tag;
    String text;
    int start;
    int end;
    
    public MarkupMatch(String tag, String text, int start, int end) {
      this.tag = tag;
      this.text = text;
      this.start = start;
      this.end = end;
    }
  }
  
  /* Replaces each "[#tag:text#]" with its text and attaches the span registered for the tag.
   */
  public static SpannableStringBuilder applyMarkupSpans(CharSequence text, Pair<String, ClickableSpan>[] allowedMarkups) {
    // The result starts as a copy of the whole input, and each markup is replaced in place within
    // it.
    final SpannableStringBuilder result = new SpannableStringBuilder();
    result.append(text);
    
    final String pureText = text.toString();
    // The dot does not cross a newline, so a markup only matches when it stays within one line.
    // The groups are reluctant, so two markups on one line are two matches.
    final Matcher matcher = Pattern.compile("\\[#(.*?):(.*?)#\\]").matcher(pureText);
    final Deque<MarkupMatch> matches = new ArrayDeque<>();
    while (matcher.find()) {
      String tag = matcher.group(1);
      String markuped = matcher.group(2);
      int start = matcher.start();
      int end = matcher.end();
      
      matches.add(new MarkupMatch(tag, markuped, start, end));
    }
    
    // Matches are taken from the end backwards so that shortening a later markup never moves the
    // offsets of earlier ones; "[#a:xy#]" at 0..8 becomes "xy" with the span on 0..2. A tag with
    // no registered span still loses its brackets but gets no span.
    for (MarkupMatch nextMatch; (nextMatch = matches.pollLast()) != null;) {
      result.replace(nextMatch.start, nextMatch.end, nextMatch.text);
      for (int i = 0; i < allowedMarkups.length; i += 1) {
        if (nextMatch.tag.equals(allowedMarkups[i].first)) {
          // The first registered pair with an equal tag wins. setSpan moves a span object that is
          // already attached, so a tag used twice keeps its span only on its first occurrence,
          // which is handled last.
          result.setSpan(allowedMarkups[i].second, nextMatch.start, nextMatch.start + nextMatch.text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
          break;
        }
      }
    }
    
    return result;
  }
  /**
   * Looks up the application by this name; returns null for null input or when the package is not
   * found.
   */
  static String getAppLabel(Context context, String packageOrClass) {
    if (packageOrClass == null)
      return null;
    
    String appLabel = null;
    final PackageManager packageManager = context.getPackageManager();
    final ApplicationInfo info;
    try {
      info = packageManager.getApplicationInfo(packageOrClass, 0);
      appLabel = packageManager.getApplicationLabel(info).toString();
    } catch (NameNotFoundException e) {
    }
    
    return appLabel;
  }
  /**
   * Clamps count to 0..length, so a negative count gives "" and a large one gives the whole text.
   */
  static String substringLeft(String text, int count) {
    if (count > text.length())
      count = text.length();
    if (count < 0)
      count = 0;
    return text.substring(0, count);
  }
  /**
   * Clamps the start into the text and the end to its length; "abcdef" with at 4 and count 5 gives
   * until 9, clamped to 6, so "ef".
   */
  static String substringAt(String text, int at, int count) {
    if (at < 0)
      at = 0;
    if (at > text.length())
      at = text.length();
    int until = at + count;
    if (until > text.length())
      until = text.length();
    if (until < 0)
      until = 0;
    return text.substring(at, until);
  }
  /* Whether both characters are printable ASCII.
   */
  private static boolean isHalfWidthPair(char cl, char cr) {
    // Only '!' through '~' count, so a space or any non-ASCII char makes this false; wrapText uses
    // this to avoid breaking between two ASCII symbols or letters.
    return '!' <= cl && cl <= '~' && '!' <= cr && cr <= '~';
  }
  /* Whether the code point takes two columns; with reverse set, ambiguous-width characters count as wide too.
   */
  static boolean isWideChar(int c, boolean reverse) {
    // Any code point up to 0xa0 is always narrow, whatever reverse is.
    if (c <= 0xa0)
      return false;
    
    if (0x1100 <= c && c <= 0x1159)
      return true;
    if (0x115f == c)
      return true;
    if (0x2329 == c)
      return true;
    if (0x232a == c)
      return true;
    if (0x2e80 <= c && c <= 0x2e99)
      return true;
    if (0x2e9b <= c && c <= 0x2ef3)
      return true;
    if (0x2f00 <= c && c <= 0x2fd5)
      return true;
    if (0x2ff0 <= c && c <= 0x2ffb)
      return true;
    if (0x3000 <= c && c <= 0x303e)
      return true;
    if (0x3041 <= c && c <= 0x3096)
      return true;
    if (0x3099 <= c && c <= 0x30ff)
      return true;
    if (0x3105 <= c && c <= 0x312c)
      return true;
    if (0x3131 <= c && c <= 0x318e)
      return true;
    if (0x3190 <= c && c <= 0x31b7)
      return true;
    if (0x31c0 <= c && c <= 0x31cf)
      return true;
    if (0x31f0 <= c && c <= 0x321e)
      return true;
    if (0x3220 <= c && c <= 0x3243)
      return true;
    if (0x3250 <= c && c <= 0x32fe)
      return true;
    if (0x3300 <= c && c <= 0x33ff)
      return true;
    if (0xa000 <= c && c <= 0xa48c)
      return true;
    if (0xa490 <= c && c <= 0xa4c6)
      return true;
    if (0xf900 <= c && c <= 0xfa2d)
      return true;
    if (0xfa30 <= c && c <= 0xfa6a)
      return true;
    if (0xfa70 <= c && c <= 0xfad9)
      return true;
    if (0xfe10 <= c && c <= 0xfe19)
      return true;
    if (0xfe30 <= c && c <= 0xfe52)
      return true;
    if (0xfe54 <= c && c <= 0xfe66)
      return true;
    if (0xfe68 <= c && c <= 0xfe6b)
      return true;
    if (0xff01 <= c && c <= 0xff60)
      return true;
    if (0xffe0 <= c && c <= 0xffe6)
      return true;
    if (0x2f800 <= c && c <= 0x2fa1d)
      return true;
    if (0x3400 <= c && c <= 0x4db5)
      return true;
    if (0x4e00 <= c && c <= 0x9fbb)
      return true;
    if (0xac00 <= c && c <= 0xd7a3)
      return true;
    if (0x20000 <= c && c <= 0x2a6d6)
      return true;
    if (0x2a6d7 <= c && c <= 0x2f7ff)
      return true;
    if (0x2fa1e <= c && c <= 0x2fffd)
      return true;
    if (0x30000 <= c && c <= 0x3fffd)
      return true;
    
    // The ranges above are wide in every locale; the ones below are wide only when reverse is set.
    if (! reverse)
      return false;
    
    if (0xa1 == c)
      return true;
    if (0xa4 == c)
      return true;
    if (0xa7 == c)
      return true;
    if (0xa8 == c)
      return true;
    if (0xaa == c)
      return true;
    if (0xad == c)
      return true;
    if (0xae == c)
      return true;
    if (0xb0 <= c && c <= 0xb4)
      return true;
    
    if (0xb6 <= c && c <= 0xba)
      return true;
    if (0xbc <= c && c <= 0xbf)
      return true;
    if (0xc6 == c)
      return true;
    if (0xd0 == c)
      return true;
    if (0xd7 == c)
      return true;
    if (0xd8 == c)
      return true;
    if (0xde <= c && c <= 0xe1)
      return true;
    if (0xe6 == c)
      return true;
    if (0xe8 <= c && c <= 0xea)
      return true;
    if (0xec == c)
      return true;
    if (0xed == c)
      return true;
    if (0xf0 == c)
      return true;
    if (0xf2 == c)
      return true;
    if (0xf3 == c)
      return true;
    if (0xf7 <= c && c <= 0xfa)
      return true;
    if (0xfc == c)
      return true;
    if (0xfe == c)
      return true;
    if (0x101 == c)
      return true;
    if (0x111 == c)
      return true;
    if (0x113 == c)
      return true;
    if (0x11b == c)
      return true;
    if (0x126 == c)
      return true;
    if (0x127 == c)
      return true;
    if (0x12b == c)
      return true;
    if (0x131 <= c && c <= 0x133)
      return true;
    if (0x138 == c)
      return true;
    if (0x13f <= c && c <= 0x142)
      return true;
    if (0x144 == c)
      return true;
    if (0x148 <= c && c <= 0x14b)
      return true;
    if (0x14d == c)
      return true;
    if (0x152 == c)
      return true;
    if (0x153 == c)
      return true;
    if (0x166 == c)
      return true;
    if (0x167 == c)
      return true;
    if (0x16b == c)
      return true;
    if (0x1ce == c)
      return true;
    if (0x1d0 == c)
      return true;
    if (0x1d2 == c)
      return true;
    if (0x1d4 == c)
      return true;
    if (0x1d6 == c)
      return true;
    if (0x1d8 == c)
      return true;
    if (0x1da == c)
      return true;
    if (0x1dc == c)
      return true;
    if (0x251 == c)
      return true;
    if (0x261 == c)
      return true;
    if (0x2c4 == c)
      return true;
    if (0x2c7 == c)
      return true;
    if (0x2c9 <= c && c <= 0x2cb)
      return true;
    if (0x2cd == c)
      return true;
    if (0x2d0 == c)
      return true;
    if (0x2d8 <= c && c <= 0x2db)
      return true;
    if (0x2dd == c)
      return true;
    if (0x2df == c)
      return true;
    if (0x300 <= c && c <= 0x36f)
      return true;
    if (0x391 <= c && c <= 0x3a1)
      return true;
    if (0x3a3 <= c && c <= 0x3a9)
      return true;
    if (0x3b1 <= c && c <= 0x3c1)
      return true;
    if (0x3c3 <= c && c <= 0x3c9)
      return true;
    if (0x401 == c)
      return true;
    if (0x410 <= c && c <= 0x44f)
      return true;
    if (0x451 == c)
      return true;
    if (0x2010 == c)
      return true;
    if (0x2013 <= c && c <= 0x2016)
      return true;
    if (0x2018 == c)
      return true;
    if (0x2019 == c)
      return true;
    if (0x201c == c)
      return true;
    if (0x201d == c)
      return true;
    if (0x2020 <= c && c <= 0x2022)
      return true;
    if (0x2024 <= c && c <= 0x2027)
      return true;
    if (0x2030 == c)
      return true;
    if (0x2032 == c)
      return true;
    if (0x2033 == c)
      return true;
    if (0x2035 == c)
      return true;
    if (0x203b == c)
      return true;
    if (0x203e == c)
      return true;
    if (0x2074 == c)
      return true;
    if (0x207f == c)
      return true;
    if (0x2081 <= c && c <= 0x2084)
      return true;
    if (0x20ac == c)
      return true;
    if (0x2103 == c)
      return true;
    if (0x2105 == c)
      return true;
    if (0x2109 == c)
      return true;
    if (0x2113 == c)
      return true;
    if (0x2116 == c)
      return true;
    if (0x2121 == c)
      return true;
    if (0x2122 == c)
      return true;
    if (0x2126 == c)
      return true;
    if (0x212b == c)
      return true;
    if (0x2153 == c)
      return true;
    if (0x2154 == c)
      return true;
    if (0x215b <= c && c <= 0x215e)
      return true;
    if (0x2160 <= c && c <= 0x216b)
      return true;
    if (0x2170 <= c && c <= 0x2179)
      return true;
    if (0x2190 <= c && c <= 0x2199)
      return true;
    if (0x21b8 == c)
      return true;
    if (0x21b9 == c)
      return true;
    if (0x21d2 == c)
      return true;
    if (0x21d4 == c)
      return true;
    if (0x21e7 == c)
      return true;
    if (0x2200 == c)
      return true;
    if (0x2202 == c)
      return true;
    if (0x2203 == c)
      return true;
    if (0x2207 == c)
      return true;
    if (0x2208 == c)
      return true;
    if (0x220b == c)
      return true;
    if (0x220f == c)
      return true;
    if (0x2211 == c)
      return true;
    if (0x2215 == c)
      return true;
    if (0x221a == c)
      return true;
    if (0x221d <= c && c <= 0x2220)
      return true;
    if (0x2223 == c)
      return true;
    if (0x2225 == c)
      return true;
    if (0x2227 <= c && c <= 0x222c)
      return true;
    if (0x222e == c)
      return true;
    if (0x2234 <= c && c <= 0x2237)
      return true;
    if (0x223c == c)
      return true;
    if (0x223d == c)
      return true;
    if (0x2248 == c)
      return true;
    if (0x224c == c)
      return true;
    if (0x2252 == c)
      return true;
    if (0x2260 == c)
      return true;
    if (0x2261 == c)
      return true;
    if (0x2264 <= c && c <= 0x2267)
      return true;
    if (0x226a == c)
      return true;
    if (0x226b == c)
      return true;
    if (0x226e == c)
      return true;
    if (0x226f == c)
      return true;
    if (0x2282 == c)
      return true;
    if (0x2283 == c)
      return true;
    if (0x2286 == c)
      return true;
    if (0x2287 == c)
      return true;
    if (0x2295 == c)
      return true;
    if (0x2299 == c)
      return true;
    if (0x22a5 == c)
      return true;
    if (0x22bf == c)
      return true;
    if (0x2312 == c)
      return true;
    if (0x2460 <= c && c <= 0x24e9)
      return true;
    if (0x24eb <= c && c <= 0x254b)
      return true;
    if (0x2550 <= c && c <= 0x2573)
      return true;
    if (0x2580 <= c && c <= 0x258f)
      return true;
    if (0x2592 <= c && c <= 0x2595)
      return true;
    if (0x25a0 == c)
      return true;
    if (0x25a1 == c)
      return true;
    if (0x25a3 <= c && c <= 0x25a9)
      return true;
    if (0x25b2 == c)
      return true;
    if (0x25b3 == c)
      return true;
    if (0x25b6 == c)
      return true;
    if (0x25b7 == c)
      return true;
    if (0x25bc == c)
      return true;
    if (0x25bd == c)
      return true;
    if (0x25c0 == c)
      return true;
    if (0x25c1 == c)
      return true;
    if (0x25c6 <= c && c <= 0x25c8)
      return true;
    if (0x25cb == c)
      return true;
    if (0x25ce <= c && c <= 0x25d1)
      return true;
    if (0x25e2 <= c && c <= 0x25e5)
      return true;
    if (0x25ef == c)
      return true;
    if (0x2605 == c)
      return true;
    if (0x2606 == c)
      return true;
    if (0x2609 == c)
      return true;
    if (0x260e == c)
      return true;
    if (0x260f == c)
      return true;
    if (0x2614 == c)
      return true;
    if (0x2615 == c)
      return true;
    if (0x261c == c)
      return true;
    if (0x261e == c)
      return true;
    if (0x2640 == c)
      return true;
    if (0x2642 == c)
      return true;
    if (0x2660 == c)
      return true;
    if (0x2661 == c)
      return true;
    if (0x2663 <= c && c <= 0x2665)
      return true;
    if (0x2667 <= c && c <= 0x266a)
      return true;
    if (0x266c == c)
      return true;
    if (0x266d == c)
      return true;
    if (0x266f == c)
      return true;
    if (0x273d == c)
      return true;
    if (0x2776 <= c && c <= 0x277f)
      return true;
    if (0xfe00 <= c && c <= 0xfe0f)
      return true;
    if (0xfffd == c)
      return true;
    if (0xe0100 <= c && c <= 0xe01ef)
      return true;
    if (0xe000 <= c && c <= 0xf8ff)
      return true;
    if (0xf0000 <= c && c <= 0xffffd)
      return true;
    if (0x100000 <= c && c <= 0x10fffd)
      return true;
    
    return false;
  }
  /* Splits a line at the delimiter or newline, keeping delimiters inside double quotes.
   */
  static String[] splitQuoted(String line, char delim) {
    // Quotes are kept in the output pieces; a newline outside quotes also ends a piece, while one
    // inside quotes stays in the piece.
    String delimString = "" + delim;
    
    List<String> split = new ArrayList<String>();
    String current = "";
    String lastEmit = "";
    boolean inDQuot = false;
    for (int i = 0; i < line.length(); i += 1) {
      String next = substringAt(line, i, 1);
      
      if (inDQuot) {
        if (next.equals("\"")) {
          inDQuot = false;
          current += next;
          lastEmit = next;
          continue;
        }
        
        current += next;
        lastEmit = next;
        continue;
      }
      
      // An opening quote right after a closing one is not appended, so a doubled quote inside a
      // quoted piece collapses to one: "x""y" yields the single piece "x"y".
      if (next.equals("\"")) {
        inDQuot = true;
        if (! lastEmit.equals("\""))
          current += next;
        lastEmit = next;
        continue;
      }
      
      // Splitting does not trim, and a trailing delimiter yields a final empty piece because the
      // last piece is always added after the loop.
      if (next.equals(delimString) || next.equals("\n")) {
        split.add(current);
        current = "";
        lastEmit = "";
        continue;
      }
      
      current += next;
      lastEmit = next;
    }
    split.add(current);
    
    return split.toArray(new String[0]);
  }
  static int lastIndexOfIgnoreCase(String text, String at) {
    return text.toLowerCase(Locale.ENGLISH)
        .lastIndexOf(at.toLowerCase(Locale.ENGLISH));
  }
  static int lastIndexOfIgnoreCase(String text, String at, int fromIndex) {
    return text.toLowerCase(Locale.ENGLISH)
        .lastIndexOf(at.toLowerCase(Locale.ENGLISH), fromIndex);
  }
  /**
   * Integer.parseInt throws NumberFormatException for null as well, so null gives 0 with success
   * false.
   */
  static int parseIntOrZero(String value, boolean[] success) {
    int number = 0;
    try {
      number = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      if (success != null)
        success[0] = false;
      return 0;
    }
    if (success != null)
      success[0] = true;
    return number;
  }
  static String readRawResource(Context context, int resId) {
    @SuppressWarnings("resource") InputStream resStream = null;
    String body = null;
    try {
      resStream = context.getResources().openRawResource(resId);
      // The whole stream is read and decoded as UTF-8. An IOException gives null.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count; (count = resStream.read(buffer)) != -1;) {
        bytes.write(buffer, 0, count);
      }
      // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 sequence split
      // across two 4096-byte reads still decodes correctly.
      body = bytes.toString("UTF-8");
    } catch (IOException e) {
    } finally {
      try {
        resStream.close();
      } catch (IOException e) {
      }
    }
    
    return body;
  }
  static String removeLeadingDots(String text) {
    // "..a" gives "a"; text without leading dots is returned unchanged.
    return substringFrom(text, countLeadingDots(text));
  }
  /**
   * A start at or past the end gives "", and a start at or below 0 gives the whole text.
   */
  static String substringFrom(String text, int from) {
    if (from >= text.length())
      return "";
    
    if (from <= 0)
      return text;
    
    return text.substring(from, text.length());
  }
  static String clampedSubstring(String text, int from, int until) {
    int length = text.length();
    
    if (from < 0)
      from = 0;
    if (from > length)
      from = length;
    // This check runs after from is clamped but before until is; "abc" with from 5 and until 4
    // gives from 3 and then "".
    if (until < from)
      return "";
    if (until > length)
      until = length;
    
    return text.substring(from, until);
  }
  /* Whether a line may break between the two characters.
   */
  private static boolean isLineBreakAllowed(char cl, char cr) {
    // closing punctuation on the right, opening punctuation on the left:
    if (" ?!,.;)]}、。＞？！）]」｝”".indexOf(cr) >= 0)  return false;
    if ("(<[{｢（＜［「｛“".indexOf(cl) >= 0) return false;
    
    // A quote on the right may start a new line only after a space, so an opening quote can wrap
    // while a closing quote stays with its word.
    if (cr == '\'' || cr == '"') return cl == ' ';
    
    return true;
  }
  /* Counts display columns, wide characters taking two.
   */
  static int displayWidth(String text) {
    Locale locale = Locale.getDefault();
    
    boolean reverse = false;
    // Exact Locale.equals comparison, so only these four language-country pairs count
    // ambiguous-width characters as wide; a locale such as bare Japanese without a country does
    // not.
    if (locale.equals(Locale.JAPAN)
        || locale.equals(Locale.KOREA)
        || locale.equals(Locale.CHINA)
        || locale.equals(Locale.TAIWAN))
      reverse = true;
    
    int width = 0;
    // Steps by code point so a surrogate pair counts once; "a" plus U+3042 gives 1 + 2 = 3, since
    // 0x3042 lies in one of the always-wide ranges.
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
      int code = text.codePointAt(i);
      width += 1;
      if (isWideChar(code, reverse)) {
        width += 1;
      }
    }
    
    return width;
  }
  /**
   * Drops count chars from the end; a count at or past the length gives "", and zero or less
   * returns the text unchanged.
   */
  static String dropLast(String text, int count) {
    if (count >= text.length())
      return "";
    if (count <= 0)
      return text;
    return text.substring(0, text.length() - count);
  }
  /* First non-blank line, shortened and with tabs replaced by spaces.
   */
  public static String firstLinePreview(String text) {
    // Finds the first char that is not a space, tab or newline and takes the rest of that line,
    // since the dot stops at a newline; text with only blanks gives "".
    final Matcher firstLineMatcher = Pattern.compile("[^ \t\n].*$", Pattern.MULTILINE).matcher(text);
    if (firstLineMatcher.find()) {
      String firstLine = firstLineMatcher.group();
      // The cut happens before tab replacement and trimming, so the result can be shorter than
      // previewLength.
      if (previewLength < firstLine.length())
        firstLine = firstLine.substring(0, previewLength);
      firstLine = firstLine.replaceAll("\t", " ");
      firstLine = firstLine.trim();
      return firstLine;
    }
    
    return "";
  }
  static String takeLast(String text, int count) {
    if (count < 0)
      count = 0;
    if (count > text.length())
      count = text.length();
    // count is clamped to 0..length first; "abc" with 5 gives "abc".
    return text.substring(text.length() - count, text.length());
  }
  static String unquote(String text) {
    // Trims first, then removes at most one leading and one trailing quote independently, so
    // "\"abc" gives abc and a lone quote gives "".
    text = text.trim();
    if (substringLeft(text, 1).equals("\""))
      text = substringFrom(text, 1);
    if (takeLast(text, 1).equals("\""))
      text = dropLast(text, 1);
    return text;
  }
  static String repeat(String text, int count) {
    String result = "";
    // A count of zero or less gives "".
    for (int i = 0; i < count; i += 1)
      result += text;
    return result;
  }
  static String escapeRegex(String text) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i += 1) {
      char c = text.charAt(i);
      // Each listed regex metacharacter gets a backslash before it, so "a.b" becomes "a\.b".
      if ("\\*+.?{}()[]^$|".indexOf(c) >= 0)
        sb.append("\\");
      sb.append(c);
    }
    
    return sb.toString();
  }
  /* Wraps each line to the given display width (at least 30 columns).
   */
  static String wrapText(String text, int width) {
    StringBuffer buffer = new StringBuffer();
    
    // String.split drops trailing empty strings, so trailing newlines in the input do not appear
    // in the result.
    String[] texts = text.split("\n");
    
    if (width < 30)
      width = 30;
    
    for (int i = 0; i < texts.length; i += 1) {
      String str = texts[i];
      
      while (displayWidth(str) > width) {
        // longest prefix that fits in the width
        int fit = 0;
        // Grows the prefix one char at a time until its display width exceeds the limit, then
        // steps back one, so fit is the longest prefix that still fits.
        for (;;) {
          if (fit > str.length()) {
            fit = width;
            break;
          }
          if (width < displayWidth(str.substring(0, fit))) {
            fit -= 1;
            break;
          }
          fit += 1;
        }
        
        // step back to a position where a line break is allowed
        int symbolCount = 2;
        int breakAt = fit;
        for (;;) {
          if (breakAt <= 0) {
            breakAt = 0;
            break;
          }
          char cc = str.charAt(breakAt - 1);
          char cn = str.charAt(breakAt);
          // Walks left from fit while the two chars around the break are both printable ASCII or a
          // break is not allowed; with "aaaa bbbb" the break never falls before the space, so the
          // line ends with the space and the next starts at 'b'.
          if (! isHalfWidthPair(cc, cn) && (isLineBreakAllowed(cc, cn) || ++symbolCount < 0))
            break;
          breakAt -= 1;
        }
        // When no break point is found the walk reaches 0 and the line is cut hard at fit.
        if (breakAt > 0)
          fit = breakAt;
        
        // A newline goes before every piece except the very first one output.
        if (i > 0 || buffer.length() > 0)
          buffer.append("\n");
        buffer.append(str.substring(0, fit));
        
        str = str.substring(fit);
      }
      
      if (i > 0 || buffer.length() > 0)
        buffer.append("\n");
      buffer.append(str);
    }
    
    return buffer.toString();
  }
}
