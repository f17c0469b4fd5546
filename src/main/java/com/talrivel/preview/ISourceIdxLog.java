package com.talrivel.preview;

import com.utils.Log;

/**
 * Log lines of one clip start with its source index, e.g. "[3] ".
 */
public interface ISourceIdxLog {

  String getTag();

  int getSourceIdx();

  default String logSourceIdx() {
    return "[" + getSourceIdx() + "] ";
  }

  default void logI(Object... parts) {
    Log.i(getTag(), logSourceIdx(), Log.msg(parts));
  }

  default void logD(Object... parts) {
    Log.d(getTag(), logSourceIdx(), Log.msg(parts));
  }

  default void logW(Object... parts) {
    Log.w(getTag(), logSourceIdx(), Log.msg(parts));
  }
}
