package mt.cydalin.baselibrary.utils;

import com.trello.rxlifecycle3.LifecycleTransformer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * App-wide event bus on an RxJava2 subject. post() hands an event to every subscriber registered
 * for its class; subscribers are called on the main thread. A subscription either follows a
 * lifecycle (the LifecycleTransformer from bindToLifecycle/bindUntilEvent ends it) or is ended with
 * unregister(disposable).
 */
public final class RxBus {

    private static volatile RxBus instance;

    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private RxBus() {
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        if (event != null) {
            bus.onNext(event);
        }
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public <T> Disposable register(Class<T> eventType, Consumer<T> onNext) {
        return toObservable(eventType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, RxBus::onError);
    }

    public <T> Disposable register(Class<T> eventType, LifecycleTransformer<T> transformer, Consumer<T> onNext) {
        Observable<T> observable = toObservable(eventType);
        if (transformer != null) {
            observable = observable.compose(transformer);
        }
        return observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, RxBus::onError);
    }

    public void unregister(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private static void onError(Throwable throwable) {
        KLog.e("RxBus", throwable);
    }
}
