/*
 * buildLoadData asks each loader that handles the model, in list order, for load data. It gathers
 * the fetchers of the non-null results into one MultiFetcher under a single source key. The
 * MultiFetcher registers itself as the callback of the fetcher it starts. A null result or a
 * failure from that fetcher makes tryNext start the next one with the saved priority and callback.
 * Failures are collected in a list borrowed from the shared pool, and cleanup hands that list
 * back.
 */
package com.draritia.garrinix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Combines several model loaders for the same model type into one loader. The fetchers of all
 * loaders that handle a model are tried in order until one of them returns data.
 *
 * @param <Model> The type of model this will attempt to load data for.
 */
public class MultiModelLoader<Model, Data> implements ModelLoader<Model, Data> {
    public final List<ModelLoader<Model, Data>> loaders;
    public final ObjectPool<List<Throwable>> throwableListPool;

    public MultiModelLoader(
            @NonNull List<ModelLoader<Model, Data>> loaders,
            @NonNull ObjectPool<List<Throwable>> throwableListPool) {
        this.loaders = loaders;
        this.throwableListPool = throwableListPool;
    }

    @Override
    public boolean handles(@NonNull Model model) {
        // Returns true as soon as any one loader handles the model; an empty loader list handles
        // nothing.
        for (ModelLoader<Model, Data> loader : loaders) {
            if (loader.handles(model)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public LoadData<Data> buildLoadData(
            @NonNull Model model, int width, int height, @NonNull Options options) {
        Key sourceKey = null;
        int size = loaders.size();
        List<DataFetcher<Data>> fetchers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ModelLoader<Model, Data> loader = loaders.get(i);
            // Loaders that do not handle the model, or that return null load data, add no fetcher.
            if (loader.handles(model)) {
                LoadData<Data> loadData = loader.buildLoadData(model, width, height, options);
                if (loadData != null) {
                    // Each producing loader overwrites this, so the combined load data carries the
                    // source key of the last loader in the list that returned load data.
                    sourceKey = loadData.sourceKey;
                    fetchers.add(loadData.fetcher);
                }
            }
        }

        // Null when no loader produced load data, so callers see this loader as unable to load the
        // model.
        return !fetchers.isEmpty() && sourceKey != null
                ? new LoadData<>(sourceKey, new MultiFetcher<>(fetchers, throwableListPool))
                : null;
    }

    @Override
    public String toString() {
        return "MultiModelLoader{"
                + "modelLoaders=" + Arrays.toString(loaders.toArray())
                + '}';
    }

    public static class MultiFetcher<Data> implements DataFetcher<Data>, DataFetcher.DataCallback<Data> {
        public final List<DataFetcher<Data>> fetchers;
        public final ObjectPool<List<Throwable>> listPool;

        /**
         * Index of the fetcher now running; only tryNext changes it, always one step forward.
         */
        public int currentIndex;
        public Priority priority;
        public DataFetcher.DataCallback<? super Data> callback;
        @Nullable
        public List<Throwable> exceptions;

        /**
         * Set by cancel; once true, tryNext neither advances nor reports anything to the callback.
         */
        public boolean cancelled;

        public MultiFetcher(@NonNull List<DataFetcher<Data>> fetchers,
                     @NonNull ObjectPool<List<Throwable>> listPool) {
            this.listPool = listPool;
            // getDataClass and getDataSource read index 0, so at least one fetcher is needed.
            Preconditions.checkNotEmpty(fetchers);
            this.fetchers = fetchers;
            this.currentIndex = 0;
        }

        @NonNull
        @Override
        public Class<Data> getDataClass() {
            // Taken from the first fetcher alone, whichever fetcher later delivers the data.
            return fetchers.get(0).getDataClass();
        }

        @Override
        public void cleanup() {
            // Returns the failure list to the pool, then cleans up every fetcher, including ones
            // that were never started.
            if (exceptions != null) {
                listPool.release(exceptions);
            }

            exceptions = null;

            for (DataFetcher<Data> fetcher : fetchers) {
                fetcher.cleanup();
            }
        }

        @Override
        public void onLoadFailed(@NonNull Exception e) {
            // exceptions is only set between loadData and cleanup, so a failure reported outside
            // that window fails the null check.
            Preconditions.checkNotNull(exceptions).add(e);
            tryNext();
        }

        @Override
        public void cancel() {
            cancelled = true;
            // Every fetcher is told to cancel, not only the current one.
            for (DataFetcher<Data> fetcher : fetchers) {
                fetcher.cancel();
            }
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return fetchers.get(0).getDataSource();
        }

        @Override
        public void loadData(@NonNull Priority priority,
                      @NonNull DataFetcher.DataCallback<? super Data> callback) {
            // Priority and callback are kept so that tryNext can start the next fetcher with the
            // same arguments.
            this.priority = priority;
            this.callback = callback;
            this.exceptions = listPool.acquire();
            // Passing this as the callback routes each result back through onDataReady or
            // onLoadFailed.
            fetchers.get(currentIndex).loadData(priority, this);

            // A cancel that arrived while the fetcher above was being started is passed on here.
            if (cancelled) {
                cancel();
            }
        }

        @Override
        public void onDataReady(@Nullable Data data) {
            // Null data is treated like a failure that carries no exception, and the load moves on
            // to the next fetcher.
            if (data != null) {
                callback.onDataReady(data);
            } else {
                tryNext();
            }
        }

        public final void tryNext() {
            if (cancelled) {
                return;
            }

            // With three fetchers, failures at indexes 0 and 1 start indexes 1 and 2; a failure at
            // index 2 ends the load.
            if (currentIndex < fetchers.size() - 1) {
                currentIndex++;
                loadData(priority, callback);
            } else {
                Preconditions.checkNotNull(exceptions);
                // The callback gets a copy of the collected exceptions, so returning the list to
                // the pool in cleanup does not change what it received.
                callback.onLoadFailed(new FetchException("Fetch failed", new ArrayList<>(exceptions)));
            }
        }
    }
}
