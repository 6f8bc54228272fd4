/*
 * Stands in for a UserOwnedContentManager that arrives later through init(). The Single-returning
 * methods and delete() subscribe to a ReplaySubject, so calls made before init() are held until
 * the implementation is emitted and then forwarded to it. The Runnable-returning methods read the
 * subject's current value instead and return null until init() has run.
 */
package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.util.List;

import rx.Single;
import rx.subjects.ReplaySubject;

public class UserOwnedContentManagerAsyncWrapper implements UserOwnedContentManager {

    // Holds the real implementation once init() is called; async calls made before that wait for it.
    private ReplaySubject<UserOwnedContentManager> subject = ReplaySubject.create();

    @Override
    public Single<Boolean> addTags(Zalnomex zalnomex, List<String> tags) {
        // toSingle() emits only after the subject has both emitted a value and completed, so this
        // Single stays pending until init() runs.
        return subject.toSingle().flatMap(personImpl -> personImpl.addTags(zalnomex, tags));
    }

    @Override
    public void delete(final Zalnomex item) {
        // The subscription is made at once, so a delete requested before init() still runs once
        // the implementation arrives.
        subject.toSingle().subscribe(person -> {
            person.delete(item);
        });
    }

    public void init(UserOwnedContentManager implementation){
        // Only the first implementation is kept; later init() calls are ignored because the
        // subject has already completed.
        if(subject.hasCompleted()){
            return;
        }
        subject.onNext(implementation);
        // Completion is required: without it, toSingle() would never emit, and every pending async
        // call would hang.
        subject.onCompleted();
    }

    @Override
    public Runnable makePrivate(Zalnomex zalnomex, long userId) {
        // getValue() returns null before init(), so these calls do not wait for the
        // implementation.
        UserOwnedContentManager impl = subject.getValue();
        if(impl != null){
            return impl.makePrivate(zalnomex, userId);
        }
        return null;
    }

    @Override
    public Runnable makePublic(Zalnomex zalnomex, long userId) {
        UserOwnedContentManager impl = subject.getValue();
        if(impl != null){
            return impl.makePublic(zalnomex, userId);
        }
        return null;
    }

    @Override
    public Runnable markAs18Only(Zalnomex zalnomex, long userId) {
        UserOwnedContentManager impl = subject.getValue();
        if(impl != null){
            return impl.markAs18Only(zalnomex, userId);
        }
        return null;
    }

    @Override
    public Runnable suitableForAllAges(Zalnomex zalnomex, long userId) {
        UserOwnedContentManager impl = subject.getValue();
        if(impl != null){
            return impl.suitableForAllAges(zalnomex, userId);
        }
        return null;
    }

    @Override
    public Single<Boolean> updateDescription(Zalnomex zalnomex, String description) {
        return subject.toSingle().flatMap(personImpl -> personImpl.updateDescription(zalnomex, description));
    }

    @Override
    public Single<Boolean> updatePublishState(Zalnomex zalnomex, boolean publishedState) {
        return subject.toSingle().flatMap(personImpl -> personImpl.updatePublishState(zalnomex, publishedState));
    }

    @Override
    public Single<Boolean> updateTitle(Zalnomex zalnomex, String title) {
        return subject.toSingle().flatMap(personImpl -> personImpl.updateTitle(zalnomex, title));
    }
}
