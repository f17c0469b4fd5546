/*
 * Substitutes placeholder tokens in a template string with values supplied by a callback. format
 * builds an instance and runs parse, which copies literal text through appendSubStr and hands each
 * token to replaceToken; both write into the shared builder sb. When openToken never occurs, sb
 * stays null and toString returns the template unchanged.
 */
package com.utils;

import android.text.TextUtils;

public class StringFormatter {

  private final String formatString;
  private final String openToken;
  private final String closeToken;
  private StringBuilder sb;
  private final IFormatCallback callback;

  private StringFormatter(String formatString, String openToken, String closeToken,
      IFormatCallback callback) {
    this.formatString = formatString;
    this.openToken = openToken;
    this.closeToken = closeToken;
    this.callback = callback;
  }

  private void appendSubStr(int start, int end) {
    if (start >= end) return;

    String subStr = formatString.substring(start, end);
    if (!TextUtils.isEmpty(subStr)) sb.append(subStr);
  }

  private int replaceToken(int startToken) {
    int endToken = startToken + openToken.length();
    // With a closeToken, the token name runs up to the next occurrence of closeToken; without one,
    // it runs over Java identifier characters, so "$name." with open token "$" yields the name
    // "name".
    if (!TextUtils.isEmpty(closeToken)) {
      endToken = formatString.indexOf(closeToken, endToken);
    } else {//изчисляване края на токена
      while (endToken < formatString.length()
          && Character.isJavaIdentifierPart(formatString.charAt(endToken))) {
        endToken++;
      }
    }

    if (endToken <= 0) { //не намерен край на токена
      throw new IllegalArgumentException("Bad token in pos: " + startToken);
    }

    String token = formatString.substring(startToken + openToken.length(), endToken);
    String value = callback.getValue(token);
    if (!TextUtils.isEmpty(value)) sb.append(value);

    // Returning the index past the close token lets parse resume scanning after it.
    endToken += !TextUtils.isEmpty(closeToken) ? closeToken.length() : 0;
    return endToken;
  }

  private void parse() {
    int pos = 0;
    int tokenBegin = formatString.indexOf(openToken);
    if (tokenBegin < 0) return;

    // Capacity is the template length rounded up to the next multiple of 1024, so a length of 1500
    // gives 2048.
    sb = new StringBuilder((formatString.length() / 1024 + 1) * 1024);
    do {
      appendSubStr(pos, tokenBegin);
      pos = replaceToken(tokenBegin);
      tokenBegin = formatString.indexOf(openToken, pos);
    } while (tokenBegin > 0);
    appendSubStr(pos, formatString.length());
  }

  @Override
  public String toString() {
    return sb != null ? sb.toString() : formatString;
  }

  public static String format(String formatString, String openToken, String closeToken,
      IFormatCallback callback) {
    StringFormatter sf = new StringFormatter(formatString, openToken, closeToken, callback);
    sf.parse();
    return sf.toString();
  }

  public interface IFormatCallback {

    String getValue(String tokenStr);
  }
}
