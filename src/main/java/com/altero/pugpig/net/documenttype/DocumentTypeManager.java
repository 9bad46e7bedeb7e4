package com.altero.pugpig.net.documenttype;

import java.util.ArrayList;
import java.util.HashMap;

/** Class manages implementation handling for different document types.
 *
 * Note: All types that are to be supported for use as representations of {@link com.altero.pugpig.net.Document objects}
 * need to be registered through this class. This association happens through delegation. The delegation implementation
 * provides an interface to instantiate the appropriate data source from a document.
 */
public class DocumentTypeManager {
	private static DocumentTypeManager StaticSharedManager;

	/**
	 * Maps a MIME type string to the delegate class that handles it.
	 */
	protected HashMap<String, Class<? extends DocumentTypeDelegate>> internalTypes;

	private DocumentTypeManager() {
		super();
		internalTypes = new HashMap<String, Class<? extends DocumentTypeDelegate>>();
	}

	/** Returns the shared registration manager.
	 *
	 * @return The shared document type registration manager.
	 */
	public static DocumentTypeManager sharedManager() {
		if (StaticSharedManager == null)
			StaticSharedManager = new DocumentTypeManager();
		return StaticSharedManager;
	}

	/** Returns an instance of a delegate for the supplied document type.
	 *
	 * @param type String to identify the document type.
	 *
	 * @return Delegate instance implementing the required document type.
	 */
	public DocumentTypeDelegate delegateForType(String type) {
		// A new delegate is created on every call, so counters and progress state are not shared
		// between calls.
		Class<? extends DocumentTypeDelegate> class_ = internalTypes.get(type);
		if (class_ == null)
			return null;
		else
			try {
				// The class needs an accessible no-argument constructor. Otherwise an Error is
				// thrown instead of returning null.
				return class_.newInstance();
			} catch (InstantiationException e) {
				throw new Error(e);
			} catch (IllegalAccessException e) {
				throw new Error(e);
			}
	}

	/** Registers delegate class for use with the supplied document type.
	 *
	 * @param class_ Class to use for implementing the functionality of the named type.
	 * @param type String to identify the document type.
	 *
	 * @return True means the delegate class was registered successfully.
	 */
	public boolean registerClass(Class<? extends DocumentTypeDelegate> class_, String type) {
		// The first registration for a type wins. Later ones return false and leave the mapping
		// unchanged.
		if (internalTypes.get(type) != null)
			return false;
		else
			internalTypes.put(type, class_);
		return true;
	}

	/** Returns a list of the registered document types.
	 *
	 * @return The list of the registered document types as strings.
	 */
	public ArrayList<String> registeredTypes() {
		return new ArrayList<String>(internalTypes.keySet());
	}
}
