package com.renrilin.config;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.exception.DebugException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * publisher and events are transient. After deserialization no events are sent until a listener is
 * added again.
 */
public class ConfigItem<T extends Serializable> implements Serializable {

	private static final long serialVersionUID = 7815599736060122378L;

	private static final Logger log = Logger.getLogger(ConfigItem.class.getName());

	/**
	 * The config value.
	 */
	private T value;

	/**
	 * Whether the config can be overwritten
	 */
	private boolean locked;

	/**
	 * Whether the config has been explicitly set
	 */
	private boolean overwritten;

	private transient Publisher publisher;
	private transient List<AConfigItemModifiedEvent> events;

	public ConfigItem() {
	}

	public ConfigItem(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/**
	 * Set the value and return this ConfigItem. Ignored while locked.
	 * @param value
	 */
	public ConfigItem<T> setValue(T value) {
		// Both null counts as unchanged and is skipped even while locked.
		if (value == null && this.value == null) {
			return this;
		}

		if (!locked) {
			// Each null case is handled before equals, so equals always has a non-null receiver.
			// Example: 5 to 5 does nothing; 5 to 4 calls set, marks overwritten and publishes.
			if (this.value == null && value != null ||
					value == null && this.value != null || !this.value.equals(value)) {
				set(value);
				overwritten = true;
				publishChangeEvents();
			}
		}
		else {
			log.warning("ConfigItem is locked. " + this + ", value=" + value);
		}
		return this;
	}

    /**
     * Optional override for actual setting of value.  Only changed values will be sent here.
     */
    protected void set(T value) {
	    this.value = value;
    }

    public boolean hasValue() {
		return value != null;
	}

	public boolean isLocked() {
		return locked;
	}

    /**
     * Set whether the value may be changed.
     * @param locked
     * @return this ConfigItem
     */
    public ConfigItem<T> setLocked(boolean locked) {
		// Does not alter the current value; it only blocks later setValue calls.
		this.locked = locked;
		return this;
	}

	/**
	 * Add an AConfigItemModifiedEvent. Only one instance of each AConfigItemModifiedEvent class is allowed. And the event
	 * type must have a public no arg constructor.
	 * @param listener
	 * @param eventClass
	 */
	public synchronized void addListener(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
		try {
			if (publisher == null) {
				publisher = new Publisher();
				events = new ArrayList<AConfigItemModifiedEvent>(1);
			}

			// only allow one instance of each AConfigItemModifiedEvent
			boolean exists = false;
			for (AConfigItemModifiedEvent e : events) {
				if (eventClass.isInstance(e)) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				// Needs a public no-arg constructor. Any failure here is rethrown as
				// RuntimeException.
				AConfigItemModifiedEvent event = eventClass.newInstance();
				event.setConfigItem(this);
				events.add(event);
			}

			// The listener is registered even when the event instance already existed.
			publisher.addListener(listener, eventClass);
		}
		catch (Exception e) {
			throw new RuntimeException("Exception adding listener to ConfigItem. eventClass=" + eventClass + ", "
					+ this);
		}
	}

	public synchronized void removeListener(IListener listener) {
		if (publisher != null) {
			publisher.removeListener(listener);
		}
	}

	private void publishChangeEvents() {
		if (publisher != null && events != null) {
			// A failing send is logged and the remaining events are still sent. The assert only
			// trips with assertions enabled.
			for (AConfigItemModifiedEvent event : events) {
				try {
					publisher.send(event);
				}
				catch (RuntimeException e) {
					String msg = "Exception publishing AConfigItemModifiedEvent " + event + ", " + e + ", " + this;
					log.log(Level.WARNING, msg, new DebugException(msg, e));
					assert false : msg;
				}
			}
		}
	}

	protected boolean isOverwritten() {
		return overwritten;
	}

	protected void setOverwritten(boolean overwritten) {
		this.overwritten = overwritten;
	}

	@Override
	public String toString() {
		// Just the value, giving "null" when unset. Use toStringDebug for the lock state.
		return "" + value;
	}

	public String toStringDebug() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConfigItem[");
		sb.append("locked = ").append(locked);
		sb.append(", value = ").append(value);
		sb.append("]");
		return sb.toString();
	}
}
