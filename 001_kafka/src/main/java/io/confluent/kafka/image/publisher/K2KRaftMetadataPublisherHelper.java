package io.confluent.kafka.image.publisher;

import io.confluent.k2.kafka.image.publisher.K2TopicsImageAndVersion;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.apache.kafka.image.loader.LoaderManifest;

/**
 * Joins the two metadata feeds of a publisher, KRaft images with their deltas and K2 topics images, and hands each
 * update that passes its filter to one callback, with the latest state of the other feed. Updates of both feeds
 * arrive on different threads and are published one at a time.
 *
 * @param <I> the KRaft image type
 * @param <D> the KRaft delta type
 */
public class K2KRaftMetadataPublisherHelper<I, D> {
    public interface Callback<I, D> {
        /**
         * @param manifest null when the update comes from K2
         */
        void doPublish(I currentKRaftImage, D currentKRaftDelta, LoaderManifest manifest,
                       K2TopicsImageAndVersion prevK2TopicsImageAndVersion,
                       K2TopicsImageAndVersion currentK2TopicsImageAndVersion,
                       boolean dueToKRaftChange, String description);
    }

    private final Supplier<D> emptyDelta;
    private final BiPredicate<I, D> kraftFilter;
    private final BiFunction<I, D, String> kraftDescription;
    private final BiPredicate<K2TopicsImageAndVersion, K2TopicsImageAndVersion> k2Filter;
    private final Callback<I, D> callback;

    private I currentKRaftImage;
    // Advanced only when a K2 update is published, so a filtered update never hides a change from the next one.
    private K2TopicsImageAndVersion currentK2TopicsImageAndVersion = K2TopicsImageAndVersion.EMPTY;

    public K2KRaftMetadataPublisherHelper(I initialKRaftImage,
                                          Supplier<D> emptyDelta,
                                          BiPredicate<I, D> kraftFilter,
                                          BiFunction<I, D, String> kraftDescription,
                                          BiPredicate<K2TopicsImageAndVersion, K2TopicsImageAndVersion> k2Filter,
                                          Callback<I, D> callback) {
        this.currentKRaftImage = initialKRaftImage;
        this.emptyDelta = emptyDelta;
        this.kraftFilter = kraftFilter;
        this.kraftDescription = kraftDescription;
        this.k2Filter = k2Filter;
        this.callback = callback;
    }

    public synchronized void maybePublishKRaftImageAndDelta(I image, D delta, LoaderManifest manifest) {
        currentKRaftImage = image;
        if (kraftFilter.test(image, delta)) {
            callback.doPublish(image, delta, manifest, currentK2TopicsImageAndVersion,
                currentK2TopicsImageAndVersion, true, kraftDescription.apply(image, delta));
        }
    }

    public synchronized void maybePublishK2ImageAndVersion(K2TopicsImageAndVersion imageAndVersion) {
        K2TopicsImageAndVersion previous = currentK2TopicsImageAndVersion;
        if (k2Filter.test(previous, imageAndVersion)) {
            currentK2TopicsImageAndVersion = imageAndVersion;
            callback.doPublish(currentKRaftImage, emptyDelta.get(), null, previous, imageAndVersion, false,
                "K2 topics image at topics version " + imageAndVersion.topicIdToNameVersion());
        }
    }
}
