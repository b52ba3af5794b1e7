/*
 * Abstract input-stream filter whose subclasses decode into a short[] buffer, returning a read
 * status and reporting the decoded size in oSize[0].
 */
package com.brimelin.srmapp.audio.opus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseOpusDecoder extends FilterInputStream {

  protected BaseOpusDecoder(InputStream in) {
    super(in);
  }

  public abstract int read(short[] sData, int[] oSize) throws IOException;

}
