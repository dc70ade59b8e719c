/*
 * Holds a static, process-wide list of listeners and delivers each published event synchronously
 * on the caller's thread. Listeners are called in registration order, and only those whose event
 * type accepts the event receive it. The event type is worked out once, at registration, from the
 * listener class's generic ApplicationListener parameter.
 */
package dravedor.erp.framework.event;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用事件：注册监听器，推送事件给监听该事件类型的监听器（按注册顺序同步调用）
 */
public final class ApplicationEventHelper {

	/**
	 * Copy-on-write, so a listener added during publishing is not seen by the loop already
	 * running.
	 */
	private static final List<ListenerEntry> listeners = new CopyOnWriteArrayList<>();

	private ApplicationEventHelper() {
	}

	public static void addApplicationListener(ApplicationListener<? extends ApplicationEvent> listener) {
		listeners.add(new ListenerEntry(listener, resolveEventType(listener.getClass())));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void publishApplicationEvent(ApplicationEvent event) {
		// An exception thrown by a listener propagates to the publisher and stops the listeners
		// after it.
		for (ListenerEntry entry : listeners) {
			// isInstance also matches subclasses, so a listener typed on ApplicationEvent receives
			// every event.
			if (entry.eventType.isInstance(event)) {
				((ApplicationListener) entry.listener).onApplicationEvent(event);
			}
		}
	}

	/**
	 * 取监听器实现的ApplicationListener泛型参数，未指明时监听全部事件
	 */
	private static Class<?> resolveEventType(Class<?> listenerClass) {
		// Walks the class and its superclasses, checking only the interfaces each one declares
		// directly. An anonymous new ApplicationListener<SolutionUnLoadedEvent>() resolves to
		// SolutionUnLoadedEvent.
		for (Class<?> cls = listenerClass; cls != null; cls = cls.getSuperclass()) {
			for (Type type : cls.getGenericInterfaces()) {
				if (type instanceof ParameterizedType
						&& ((ParameterizedType) type).getRawType() == ApplicationListener.class) {
					Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
					// A type variable or wildcard argument is not a Class, so the search
					// continues.
					if (argument instanceof Class) {
						return (Class<?>) argument;
					}
				}
			}
		}
		// Used when no concrete argument is found, for example for a raw implementation, so the
		// listener receives all events.
		return ApplicationEvent.class;
	}

	private static final class ListenerEntry {

		private final ApplicationListener<?> listener;

		private final Class<?> eventType;

		private ListenerEntry(ApplicationListener<?> listener, Class<?> eventType) {
			this.listener = listener;
			this.eventType = eventType;
		}
	}
}
