/*
 * An HTTP message that also exposes its entity and header block.
 */
package com.draritia.garrinix;

import org.apache.http.HttpMessage;

public interface EntityMessage extends HttpMessage {
    MessageEntity getEntity();

    HeaderBlock getHeaderBlock();
}
