/*
 * Serves the files of one named theme: it opens app assets from a directory named after the theme,
 * choosing an "@2x" variant on retina displays when one is listed, and looks up raw resources by
 * theme name. It also reads a typed key/value XML asset into a map. hasCapability checks a list of
 * capability strings that only addCapability fills; the constructor itself adds none.
 */
package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Theme {

	private static final String LOG_TAG = "Theme";
	private static final boolean ENABLE_PARSE_OUTPUT = false;
	
	private final String name;
	private final ArrayList<String> capabilities;
	
	/**
	 * Null and empty names are rejected because the name becomes the asset directory and the raw
	 * resource prefix for every lookup.
	 */
	public Theme(String _name) throws IllegalArgumentException {
		
		if( _name == null ) {
			throw new IllegalArgumentException("Offers Error: Invalid theme name specified");
		}
		
		if( _name.isEmpty() ) {
			throw new IllegalArgumentException("Offers Error: Empty theme name specified");
		}
		
		this.name = _name;
		// Empty until addCapability is called, so hasCapability returns false for every input on a
		// new Theme.
		this.capabilities = new ArrayList<String>(2);
		
		this.determineCapabilities();
	}

	public InputStream openAsset(String _assetName, Context _context) throws IOException {
		return this.openAsset(_assetName, _context, null);
	}
		
    /**
     * A null subdirectory means the theme directory itself. A theme named "blue" with subdirectory
     * "icons" reads from "blue/icons".
     */
    public InputStream openAsset(String _assetName, Context _context, String _subdirectory) throws IOException {
        String assetDirectory = this.name;
	       
        if( _subdirectory != null ) {
            assetDirectory = this.name + "/" + _subdirectory;
        }
        
        AssetManager assetMgr = _context.getAssets();
        
        // Modify asset name to be retina specific if needed and available
        
        if( DeviceUtils.isRetinaDisplay(_context) ) {
            // The name needs a dot that is not its first character. Without a dot, lastIndexOf
            // gives -1 and substring throws. A leading dot leaves an empty base name, which throws
            // IllegalStateException below.
            int dotIndex = _assetName.lastIndexOf('.');
            
            String baseName = _assetName.substring(0, dotIndex);
            String extension = _assetName.substring(dotIndex);
            
            // Check we have a valid name & extension
            
            if( baseName == null || baseName.length() == 0 ) {
                throw new IllegalStateException("Failed to obtain name from asset string");
            }
            
            if( extension == null || extension.length() == 0) {
                throw new IllegalStateException("Failed to obtain extension from asset string");
            }
            
            String retinaName = baseName + "@2x" + extension;

            List<String> contents = Arrays.asList(assetMgr.list(assetDirectory));

            if( contents.contains(retinaName) ) {
                _assetName = retinaName;
            }

        }
        
        String finalAssetName = assetDirectory + "/" + _assetName;
        
        InputStream instr = null;
        
		try {
	        instr = assetMgr.open(finalAssetName);
		} catch (IOException e) {
			OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
			
			// Pass failure up
			throw e;
		}
        
        return instr;
    }

	/**
	 * Returns null when no raw resource matches, rather than throwing. A lookup failure after a
	 * match is logged and rethrown.
	 */
	public InputStream openRawResource(String _assetName, Context _context) {
		InputStream result = null;
		
		Resources resources = _context.getResources();
		String packageName = _context.getPackageName();
		
		int resourceId = this.getIdentifierForAsset(_assetName, resources, packageName);
		
		if( resourceId != 0 ) {
			try {
				result = resources.openRawResource(resourceId);
			} catch( Resources.NotFoundException e ) {
				OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
				
				// Pass failure up
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads a flat list of key tags, each followed by a typed tag named string, integer, float or
	 * boolean. For example, <key>speed</key><float>1.5</float> stores "speed" mapped to Float 1.5.
	 * A repeated key overwrites the earlier value.
	 */
	public HashMap<String, Object> hashMapWithContentsOfXMLFile(String _assetName, Context _context, String _subdirectory) {

		if( (_assetName == null) || (_assetName.isEmpty()) ) {
			throw new IllegalArgumentException("Invalid assetName specified");
		}
		
		if( _context == null ) {
			throw new IllegalArgumentException("Invalid context specified");
		}
		
		HashMap<String, Object> data = new HashMap<String, Object>(10);
		InputStream instr = null;
		
		try {
		
			instr = this.openAsset(_assetName, _context, _subdirectory);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
	
			xpp.setInput(new InputStreamReader(instr));
			int eventType = xpp.getEventType();
			String key = null;
			String objType = null;
			boolean updateKey = false;
			
			OffersLog.d(LOG_TAG, "Begin parsing document: " + _assetName, ENABLE_PARSE_OUTPUT);
			
			while( eventType != XmlPullParser.END_DOCUMENT ) {
				
				if( eventType == XmlPullParser.START_DOCUMENT ) {
	
					OffersLog.d(LOG_TAG, "Start document", ENABLE_PARSE_OUTPUT);
									
				} else if( eventType == XmlPullParser.START_TAG ) {
	
					// Any tag other than key is taken as the type of the next value, so nesting
					// tags around the pairs has no effect on the result.
					if( xpp.getName().equals("key") ) {
						updateKey = true;
					} else {
						updateKey = false;
						objType = xpp.getName();
					}
					
					OffersLog.d(LOG_TAG, "Start tag: " + xpp.getName(), ENABLE_PARSE_OUTPUT);
					
				} else if( eventType == XmlPullParser.END_TAG ) {
					
					OffersLog.d(LOG_TAG, "End tag: " + xpp.getName(), ENABLE_PARSE_OUTPUT);
					
				} else if( eventType == XmlPullParser.TEXT ) {
					if( xpp.isWhitespace() ) {
						// Indentation between elements carries no key or value
					} else if( updateKey ) {
						// Parse as key
						key = xpp.getText();
					} else {
						// Parse as object
						Object obj = null;
						
						if( objType.equals("string") ) {
							obj = xpp.getText();
							
						} else if( objType.equals("integer") ) {
							// Parse as a Java integer
							obj = Integer.valueOf(xpp.getText());
							
						} else if( objType.equals("float") ) {
							// Parse as a Java float
							obj = Float.valueOf(xpp.getText());
							
						} else if( objType.equals("boolean") ) {
							obj = Boolean.valueOf(xpp.getText());
							
						} else {
							// Any type name outside the four listed stops the parse. The catch
							// below turns this into an IllegalStateException.
							throw new IllegalStateException("Invalid type found when parsing document - " + objType);
						}
						
						OffersLog.d(LOG_TAG, "Parsed key '" + key + "' and object '" + obj + "' (type = " + objType + ")", ENABLE_PARSE_OUTPUT);
						
						// The key is cleared after use, so a value with no key before it is stored
						// under a null key.
						data.put(key, obj);
						key = null;
					}
					
				} else {
					OffersLog.e(LOG_TAG, "Unknown type");
				}
				
				eventType = xpp.next();
				
			}
	
			OffersLog.d(LOG_TAG, "Finished parsing document", ENABLE_PARSE_OUTPUT);
		
		} catch( Throwable t ) {
	    	OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
	    	
	    	String message = t.getLocalizedMessage();
	    	
	    	if( message != null ) {
	    		throw new IllegalStateException(message, t.getCause());
	    	} else {
	    		throw new IllegalStateException(t.getCause());
	    	}

		} finally {
			// Closes the asset stream whether parsing succeeded or failed.
			if( instr != null ) {
				try {
					instr.close();
				} catch( IOException e ) {
					// Nothing to recover: the document has been read or has failed already
				}
			}
		}
		
		return data;
	}
		
	/**
	 * Builds the resource name from the theme name, a backslash and the asset name, then looks it
	 * up under the "raw" type. getIdentifier returns 0 when nothing matches.
	 */
	private int getIdentifierForAsset(String _assetName, Resources _resources, String _packageName) {
		// TODO: "\\" is a hardcoded directory separator for subdirectories inside raw folder. Doesn't look consistent with openAsset method which uses "/".
		
		String finalAssetName = this.name + "\\" + _assetName;
		return _resources.getIdentifier(finalAssetName, "raw", _packageName);
	}
	
	private void determineCapabilities() {
		// NO-OP. Base class has no capabilities.
	}
	
	public boolean hasCapability(String _capability) {
		return this.capabilities.contains(_capability);
	}
	
	public String name() {
		return this.name;
	}
	
	void addCapability(String _capability) {
		this.capabilities.add(_capability);
	}
	
}
