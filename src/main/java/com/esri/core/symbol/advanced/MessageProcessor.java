package com.esri.core.symbol.advanced;

import com.esri.android.map.GroupLayer;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;

import java.io.FileNotFoundException;

/**
 * MessageProcessor converts the MIL-STD-2525c martial symbol messages to
 * Graphics and other way around.
 */
public class MessageProcessor {

	private SymbolDictionary symbolDictionary;

	private MessageProcessorInternal internalProcessor;

	private SymbolDictionary.DictionaryType dictionaryType;

	private String dictionaryFolder;

	/**
	 * Creates a message processor for given group layer.
	 * <p><em>Note: Uses the default value for symbol dictionary folder 
	 * </em>{@value #DEFAULT_DICTIONARY_FOLDER}<em>. </em>
	 * @param type dictionary type, for now only Mil2525C is supported
	 * @param layer A group layer
	 * @throws FileNotFoundException
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType type, GroupLayer layer)
			throws FileNotFoundException {
		// DEFAULT_DICTIONARY_FOLDER is a compile-time constant, so referring to it before its
		// declaration below is allowed.
		this(type, layer, DEFAULT_DICTIONARY_FOLDER);
	}

	/**
	 * Creates a message processor for given group layer.  
	 * @param type dictionary type, for now only Mil2525C is supported
	 * @param layer A group layer
	 * @param dictionaryFolder the symbol dictionary folder
	 * @throws FileNotFoundException
	 */
	public MessageProcessor(SymbolDictionary.DictionaryType type, GroupLayer layer,
			String dictionaryFolder) throws FileNotFoundException {
		// The native processor is bound to this group layer's ID and callback handle for its whole
		// life. The type is passed by enum name, e.g. "Mil2525C".
		internalProcessor = new MessageProcessorInternal(type.name(), layer.getID(),
				layer.getAddGraphicsLayerRequestCallbackHandle(), dictionaryFolder);
		this.dictionaryFolder = dictionaryFolder;
		this.dictionaryType = type;
	}

	/**
	 * Get the symbol dictionary associated with this processor.
	 * @return The symbol dictionary.
	 */
	public SymbolDictionary getSymbolDictionary() {
		// The dictionary is created lazily on first use and cached. If the folder is not found,
		// the error is printed and null is returned; the next call tries again.
		if (symbolDictionary == null) {
			try {
				symbolDictionary = new SymbolDictionary(dictionaryType,
						dictionaryFolder);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return symbolDictionary;
	}

	/**
	 * Process an internal message to create or update a graphic with a mil
	 * 2525c symbol
	 * 
	 * @param message
	 *            A Message that encapsulates the symbol to be converted
	 * @return True if the message is successfully converted to a graphic,
	 *         false, otherwise
	 */
	public boolean processMessage(Message message) {
		return internalProcessor.processMessage(message);
	}

	/**
	 * Create a message object from a graphic by extracting the graphic
	 * information.
	 * 
	 * @param graphic
	 *            A graphic that will be converted to a message
	 * @return The message representing the graphic
	 */
	public Message createMessageFrom(Graphic graphic) {
		return internalProcessor.createMessageFromGraphic(graphic);
	}

	/**
	 * Create a message from the cached messages
	 * 
	 * @param messageID
	 *            The message Id
	 * @return The message
	 */
	public Message createMessageFrom(String messageID) {
		return internalProcessor.createMessageFromText(messageID);
	}

	/**
	 * Get the current spatial reference that geometries based on
	 * 
	 * @return The spatial reference of message processor
	 */
	public SpatialReference getDefaultMessageSpatialReference() {
		return internalProcessor.getDefaultSpatialReference();
	}

	/**
	 * Set the current spatial reference that geometries based on
	 * This will effect following messages.
	 * @param sr Spatial reference of the messages
	 */
	public void setDefaultMessageSpatialReference(SpatialReference sr) {
		internalProcessor.setDefaultSpatialReference(sr);
	}

	/**
	 * Get supported dictionary type of the processor.
	 * @return dictionary type of the processor.
	 */
	public SymbolDictionary.DictionaryType getDictionaryType() {
		return this.dictionaryType;
	}

	/**
	 * Get the message types strings that are message with MIL-STD-2525c standard.
	 * @return MIL-STD-2525c message string
	 */
	public String[] getMessageTypesSupported() {
		return internalProcessor.getMessageTypes();
	}

	/**
	 * Get the associated graphic to a message id if any.
	 * 
	 * @param messageID
	 *            The message id
	 * @return null if no graphic in the layer associated to the messageID
	 */
	public Graphic getGraphic(String messageID) {
		return internalProcessor.getGraphic(messageID);
	}

	/**
	 * Set before any library loads, so a failed load is never retried within this class.
	 */
	static volatile boolean librariesLoaded = false;

	private static void loadLibraries() {
		if (!librariesLoaded) {
			librariesLoaded = true;
			// These five are loaded as a group. The first failure skips the rest and is ignored.
			try {
				System.loadLibrary("Geometry");
				System.loadLibrary("SQLite");
				System.loadLibrary("Skia");
				System.loadLibrary("Tess");
				System.loadLibrary("Xml");
			} catch (UnsatisfiedLinkError e) {

			}
			// Outside the try, so failing to load this library fails initialization of the class.
			System.loadLibrary("GLMapCore");
		}
	}

	protected static final String DEFAULT_DICTIONARY_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

	static {
		// Runs once at class initialization, before any native-backed processor is created.
		loadLibraries();
	}
}
