// Stands in for the Realm Java library (0.7x-0.80 API), in memory: every instance opened on the same
// path shares one store for the life of the process. The generated proxies (io.realm.<Model>RealmProxy)
// are found by name and set up the tables "class_<Model>" when a model is first used.
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Realm {

	// Model name -> field name -> column index, read by every proxy accessor.
	static final Map<String, Map<String, Long>> columnIndices = new ConcurrentHashMap<String, Map<String, Long>>();
	private static final Map<String, ImplicitTransaction> sStores = new HashMap<String, ImplicitTransaction>();

	private final String mPath;
	final ImplicitTransaction mGroup;
	private boolean mClosed;

	private Realm(String path, ImplicitTransaction group) {
		mPath = path;
		mGroup = group;
	}

	private static String path(Context context) {
		return new File(context.getFilesDir(), "default.realm").getAbsolutePath();
	}

	public static Realm getInstance(Context context) {
		String path = path(context);
		synchronized (sStores) {
			if (!sStores.containsKey(path)) {
				sStores.put(path, new ImplicitTransaction());
			}
			return new Realm(path, sStores.get(path));
		}
	}

	/**
	 * Drops every stored record. Instances opened afterwards start empty.
	 */
	public static boolean deleteRealmFile(Context context) {
		synchronized (sStores) {
			sStores.remove(path(context));
		}
		return true;
	}

	public void close() {
		mClosed = true;
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	protected void checkIfValid() {
		if (mClosed) {
			throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
		}
	}

	public String getPath() {
		return mPath;
	}

	// One writer at a time: a second thread waits here until the first commits or cancels.
	public void beginTransaction() {
		checkIfValid();
		mGroup.beginWrite();
	}

	public void commitTransaction() {
		mGroup.endWrite();
	}

	// The app cancels only before it has written anything, so there is nothing to undo.
	public void cancelTransaction() {
		mGroup.endWrite();
	}

	private static Class<?> proxyClass(Class<?> clazz) {
		try {
			return Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
		} catch (ClassNotFoundException e) {
			throw new RealmException("Could not find the generated proxy class for " + clazz.getName(), e);
		}
	}

	private static Object call(Class<?> proxy, String name, Class<?>[] types, Object... args) {
		try {
			return proxy.getMethod(name, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new RealmException("Could not run " + proxy.getName() + "." + name, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RealmException("Could not run " + proxy.getName() + "." + name, e);
		}
	}

	/**
	 * The table of a model, made and checked by its proxy the first time the model is used.
	 */
	@SuppressWarnings("unchecked")
	public Table getTable(Class<?> clazz) {
		String name = clazz.getSimpleName();
		mGroup.lock();
		try {
			if (!columnIndices.containsKey(name) || !mGroup.hasTable("class_" + name)) {
				Class<?> proxy = proxyClass(clazz);
				Class<?>[] types = { ImplicitTransaction.class };
				call(proxy, "initTable", types, mGroup);
				call(proxy, "validateTable", types, mGroup);
				Table table = mGroup.getTable("class_" + name);
				Map<String, Long> indices = new HashMap<String, Long>();
				for (String field : (List<String>) call(proxy, "getFieldNames", new Class<?>[0])) {
					indices.put(field, table.getColumnIndex(field));
				}
				columnIndices.put(name, indices);
			}
			return mGroup.getTable("class_" + name);
		} finally {
			mGroup.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	<E extends RealmObject> E newObject(Class<E> clazz, Row row) {
		E object;
		try {
			object = (E) proxyClass(clazz).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RealmException("Could not create the proxy for " + clazz.getName(), e);
		}
		object.row = row;
		object.realm = this;
		return object;
	}

	<E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
		return newObject(clazz, getTable(clazz).getRow(rowIndex));
	}

	public <E extends RealmObject> E createObject(Class<E> clazz) {
		checkIfValid();
		Table table = getTable(clazz);
		return get(clazz, table.addEmptyRow());
	}

	/**
	 * Stores a plain object with everything it links to. An object reached twice becomes one row.
	 */
	@SuppressWarnings("unchecked")
	public <E extends RealmObject> E copyToRealm(E object) {
		checkIfValid();
		Class<?> clazz = object.getClass();
		getTable(clazz);
		return (E) call(proxyClass(clazz), "copyOrUpdate", new Class<?>[] { Realm.class, clazz, boolean.class, Map.class },
				this, object, false, new HashMap<RealmObject, RealmObject>());
	}

	public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
		checkIfValid();
		return new RealmQuery<E>(this, clazz);
	}
}
