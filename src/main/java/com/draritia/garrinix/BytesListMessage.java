/*
 * Holds an immutable message with one repeated string field (field 1) plus any fields it does not
 * recognize, in the protocol-buffer style of the ag0 base. The stream constructor, which PARSER
 * wraps, reads the bytes. The method a writes them back once getSerializedSize has cached the
 * size. The nested Builder collects strings, merges other messages or parsed input, and hands its
 * list to each built message, copying it again before any later append.
 */
package com.draritia.garrinix;

import java.io.IOException;

public final class BytesListMessage extends ag0
    implements BytesListMessageOrBuilder {
  // Use BytesListMessage.newBuilder() to construct.
  public BytesListMessage(ag0.b builder) {
    super(builder);
    this.unknownFields = builder.f();
  }
  public BytesListMessage(boolean noInit) { this.unknownFields = lg.f;}

  public static final BytesListMessage defaultInstance;
  public static BytesListMessage getDefaultInstance() {
    return defaultInstance;
  }
  
  public final lg unknownFields;
  public BytesListMessage(
      em input,
      e80 extensionRegistry)
      throws pp0 {
    // Starts from the shared empty list so a message with no field-1 entries never holds null.
    initFields();
    // Bit 1 records that bytesList is a fresh list owned by this constructor, so the first tag 10
    // replaces the shared empty list instead of adding to it.
    int mutable_bitField0_ = 0;
    lg.b unknownFields =
        lg.o();
    // Fields the switch does not recognize go through output into unknownFields, which is flushed
    // in the finally block.
    fm output = fm.J(
        unknownFields, 1);
    try {
      boolean done = false;
      while (!done) {
        int tag = input.K();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Any other tag is passed to j along with output, and a false result ends the loop.
            if (!j(input, output, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with the length-delimited wire type: (1 << 3) | 2.
          case 10: {
            lg bs = input.l();
            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
              bytesList = new zy0();
              mutable_bitField0_ |= 0x00000001;
            }
            bytesList.A(bs);
            break;
          }
        }
      }
    } catch (pp0 e) {
      // Attaches this partly built message to the exception; Builder.p reads it back to merge what
      // was parsed before the failure.
      throw e.i(this);
    } catch (IOException e) {
      throw new pp0(
          e.getMessage()).i(this);
    } finally {
      // Runs even on failure, so a partial message still gets a read-only list and its unknown
      // fields.
      if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
        bytesList = bytesList.getUnmodifiableView();
      }
      try {
        output.I();
      } catch (IOException ignored) {
      } finally {
        this.unknownFields = unknownFields.r();
      }
      g();
    }
  }
  
  public static fg1<BytesListMessage> PARSER =
      new l0<BytesListMessage>() {
    public BytesListMessage b(
        em input,
        e80 extensionRegistry)
        throws pp0 {
      return new BytesListMessage(input, extensionRegistry);
    }
  };

  @Override
  public fg1<BytesListMessage> getParserForType() {
    return PARSER;
  }

  // repeated string bytes = 1;
  public az0 bytesList;
  public fm1
      getBytesAsList() {
    return bytesList;
  }
  public String getBytes(int index) {
    return bytesList.get(index);
  }

  public final void initFields() {
    bytesList = zy0.g;
  }
  /**
   * Cache for isInitialized, where -1 means not yet computed, 1 means true and 0 means false; with
   * nothing to check, the first call stores 1.
   */
  public byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;
    
    memoizedIsInitialized = 1;
    return true;
  }
  
  @Override
  public void a(fm output)
                      throws IOException {
    // Called first so memoizedSerializedSize is set before any bytes are written.
    getSerializedSize();
    for (int i = 0; i < bytesList.size(); i++) {
      output.O(1, bytesList.getByteString(i));
    }
    output.i0(unknownFields);
  }
  
  public int memoizedSerializedSize = -1;
  
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;
  
    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < bytesList.size(); i++) {
        dataSize += fm
            .e(bytesList.getByteString(i));
      }
      size += dataSize;
      // Adds one tag byte per element, since tag 10 fits in a single byte; three strings add 3.
      size += 1 * getBytesAsList().size();
    }
    size += unknownFields.size();
    memoizedSerializedSize = size;
    return size;
  }
  
  public static Builder newBuilder() { return Builder.createBuilder(); }
  
  public Builder newBuilderForType() { return newBuilder(); }
  @SuppressWarnings({"unused","ignored"})
  public static Builder newBuilder(BytesListMessage prototype) {
    return newBuilder().g(prototype);
  }
  
  public Builder toBuilder() { return newBuilder(this); }
  
  public static final class Builder extends
      ag0.b<
        BytesListMessage, Builder>
      implements BytesListMessageOrBuilder {
    // Construct using BytesListMessage.newBuilder()
    public Builder() {
      initFields();
    }
    
    public static Builder createBuilder() {
      return createEmptyBuilder();
    }
    
    public static Builder createEmptyBuilder() {
      return new Builder();
    }
    
    /**
     * Bit 1 set means bytesList is a private mutable copy this builder may change; clear means it
     * may be shared with a built message, a merged message, or the empty default.
     */
    public int bitField0;
    
    // repeated string bytes = 1;
    public az0 bytesList = zy0.g;
    public final void ensureBytesIsMutable() {
      if (!((bitField0 & 0x00000001) == 0x00000001)) {
        bytesList = new zy0(bytesList);
        bitField0 |= 0x00000001;
      }
    }

    public final void initFields() {
    }
    
    public Builder clone() {
      return createEmptyBuilder().g(buildPartial());
    }
    
    public BytesListMessage build() {
      BytesListMessage result = buildPartial();
      if (!result.isInitialized()) {
        throw e0.a.d(result);
      }
      return result;
    }
    
    public BytesListMessage buildPartial() {
      BytesListMessage result = new BytesListMessage(this);
      // The list is frozen and the bit cleared, so the built message and this builder share one
      // read-only list and ensureBytesIsMutable copies it before the next append.
      if (((bitField0 & 0x00000001) == 0x00000001)) {
        bytesList = bytesList.getUnmodifiableView();
        bitField0 = (bitField0 & ~0x00000001);
      }
      result.bytesList = bytesList;
      return result;
    }
    
    public Builder g(BytesListMessage other) {
      // The default instance has nothing to merge.
      if (other == BytesListMessage.getDefaultInstance()) return this;
      if (!other.bytesList.isEmpty()) {
        // An empty builder list takes the other message's list as is; clearing the bit forces a
        // copy before any later append.
        if (bytesList.isEmpty()) {
          bytesList = other.bytesList;
          bitField0 = (bitField0 & ~0x00000001);
        } else {
          ensureBytesIsMutable();
          bytesList.addAll(other.bytesList);
        }
      }
      h(f().b(other.unknownFields));
      return this;
    }
    
    public Builder p(
        em input,
        e80 extensionRegistry)
        throws IOException {
      BytesListMessage parsedMessage = null;
      try {
        parsedMessage = PARSER.b(input, extensionRegistry);
      } catch (pp0 e) {
        // Merges whatever was parsed before the failure, then rethrows.
        parsedMessage = (BytesListMessage) e.a();
        throw e;
      } finally {
        if (parsedMessage != null) {
          g(parsedMessage);
        }
      }
      return this;
    }
  }
  
  static {
    // The no-init constructor leaves the list unset, so initFields fills it with the shared empty
    // list.
    defaultInstance = new BytesListMessage(true);
    defaultInstance.initFields();
  }
}
