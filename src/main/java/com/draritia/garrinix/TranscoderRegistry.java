/*
 * Keeps an ordered list of transcoders, each registered for a decoded class and a target class,
 * and looks them up by assignability. A lookup returns the identity transcoder at once when the
 * decoded class already is the target type; otherwise it scans the entries in registration order.
 * All three methods synchronize on the registry, so registration and lookup may run on different
 * threads.
 */
package com.draritia.garrinix;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    public final List<TranscoderEntry<?, ?>> transcoders = new ArrayList<>();

    public synchronized <Z, R> void register(
            @NonNull Class<Z> decodedClass,
            @NonNull Class<R> transcodedClass,
            @NonNull Transcoder<Z, R> transcoder) {
        transcoders.add(
                new TranscoderEntry<>(decodedClass, transcodedClass, transcoder));
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <Z, R> Transcoder<Z, R> getTranscoder(
            @NonNull Class<Z> decodedClass, @NonNull Class<R> transcodedClass) {
        // For example, getTranscoder(String.class, Object.class) returns the identity transcoder
        // without scanning, because Object is assignable from String.
        if (transcodedClass.isAssignableFrom(decodedClass)) {
            return (Transcoder<Z, R>) IdentityTranscoder.getInstance();
        }
        // The first matching entry wins, so registration order decides between overlapping
        // entries.
        for (TranscoderEntry<?, ?> transcoder : transcoders) {
            if (transcoder.matches(decodedClass, transcodedClass)) {
                return (Transcoder<Z, R>) transcoder.transcoder;
            }
        }

        // Reached only when no entry matches; callers must handle this exception.
        throw new IllegalArgumentException(
                "No transcoder registered to transcode from " + decodedClass + " to " + transcodedClass);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(
            @NonNull Class<Z> decodedClass, @NonNull Class<R> transcodedClass) {
        List<Class<R>> result = new ArrayList<>();
        // In the identity case only the requested class is listed, even if entries would also
        // match.
        if (transcodedClass.isAssignableFrom(decodedClass)) {
            result.add(transcodedClass);
            return result;
        }
        for (TranscoderEntry<?, ?> transcoder : transcoders) {
            // Unlike getTranscoder, this collects the target class of every matching entry, skips
            // repeated classes, and returns an empty list instead of throwing.
            if (transcoder.matches(decodedClass, transcodedClass)
                    && !result.contains(transcoder.toClass)) {
                result.add((Class<R>) transcoder.toClass);
            }
        }
        return result;
    }

    public static final class TranscoderEntry<Z, R> {
        public final Class<Z> fromClass;
        @NonNull
        public final
        Class<R> toClass;
        public final Transcoder<Z, R> transcoder;

        public TranscoderEntry(
                @NonNull Class<Z> fromClass,
                @NonNull Class<R> toClass,
                Transcoder<Z, R> transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        public boolean matches(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass) {
            // An entry matches when the requested data is its source class or a subclass, and its
            // output is the requested resource class or a subclass. For example, an entry
            // producing Integer matches a request for Number.
            return fromClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(toClass);
        }
    }
}
