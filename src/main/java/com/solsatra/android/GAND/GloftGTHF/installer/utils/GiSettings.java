/*
 * Reads device settings from the gi_settings XML raw resource with a SAX parser and answers
 * yes-or-no questions about a manufacturer and model. The constructor connects the XML reader to a
 * SettingsXmlHandler, and loadSettings must run before any lookup that reads the settings store
 * the handler builds. Each flag lookup starts from the entry for the "default" manufacturer, then
 * lets a matching device entry override it. Some model prefixes are hardcoded and checked before
 * the store is consulted. useTexETC is static and needs no loaded settings.
 */
package com.solsatra.android.GAND.GloftGTHF.installer.utils;

import android.content.Context;

import com.solsatra.android.GAND.GloftGTHF.R;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class GiSettings 
{
	private XMLReader xmlReader;
	private SAXParserFactory saxFactory;
	private SAXParser saxParser;
	/**
	 * After parsing, loadSettings takes the settings store from this handler.
	 */
	private SettingsXmlHandler handler;
	// holds all model settings stored in xml
	private SettingsStore settings = null;

	
	/**
	 * If any setup step throws, the exception is ignored and the fields not yet assigned stay
	 * null.
	 */
	public GiSettings()
	{			
		try
		{
			saxFactory = SAXParserFactory.newInstance();
			saxParser = saxFactory.newSAXParser();
			xmlReader=saxParser.getXMLReader();
			
			// create a custom xml handler that will turn xml data into object model
			handler=new SettingsXmlHandler();			
			xmlReader.setContentHandler(handler);
		}
		catch (Exception e) {}
	}
	
	// parse InputSource and store settings in handler 
	private void parseSource(InputSource is)
	{
		try
		{
			xmlReader.parse(is);
		}
		catch (Exception e) {}
	}
	
	/**
	 * A null name is treated as empty. The result starts from the "default" entry's value through
	 * one recursive call. An entry whose name matches, ignoring case, then overrides it. For
	 * example, a name with no matching entry returns the default entry's value, or false if there
	 * is no default entry.
	 */
	private boolean isEnabledByName(String name)
	{
		if (name == null)
			name = "";
		boolean isSettingEnabled = false;
		
		ArrayList<ModelEntry> modelEntries = settings.getModelEntries();    	    	
		
		if (!name.equals("default"))
			isSettingEnabled = isEnabledByName("default");
		
		for (int i = 0; i < modelEntries.size(); i++)
		{
			ModelEntry me = (ModelEntry)modelEntries.get(i);
									
			if (me.getName().equalsIgnoreCase(name))
			{
				isSettingEnabled = me.isEnabled();
				break;
			}			
		}
    	
		return isSettingEnabled;
	}

	/**
	 * Matching is by prefix. Only the "SHW-M250S" check is case-sensitive; the other checks
	 * lower-case the input first. For example, "GT-I9100T" gives true, while "GT-I9101" gives
	 * false.
	 */
	public static boolean useTexETC(String modelNamespace)
	{
		if (modelNamespace.startsWith("SHW-M250S"))
			return true;		
		if (modelNamespace.toLowerCase().startsWith("gt-i9100"))
			return true;
		if (modelNamespace.toLowerCase().startsWith("gt-i9100"))
			return true;
		if (modelNamespace.toLowerCase().startsWith("sc-02c"))
			return true;
		if (modelNamespace.toLowerCase().startsWith("gt-i9103"))
			return true;
		if (modelNamespace.toLowerCase().startsWith("gt-i9101"))
			return false;

		return false;
	}

		
	/**
	 * If opening the resource throws, settings keeps its previous value.
	 */
	public final void loadSettings(Context context)
	{
		// load xml file from raw resource
		try
		{
			InputSource iSource = new InputSource(context.getResources().openRawResource(R.raw.gi_settings));			

			try
			{
				// Parse errors are ignored, so the store is still taken from the handler even when
				// parsing throws.
				xmlReader.parse(iSource);
			}
			catch (Exception e) {}

			// get settings store from handler
			settings = handler.getSettings();                        
		}
		catch (Exception e) { }
	}
	
	/**
	 * Null arguments become empty strings. The device list is read before the prefix checks, so
	 * settings must be loaded even for the hardcoded models, which always give false.
	 */
	public final boolean isFirstFlagForModel(String manufacturer, String modelNamespace)
	{
		if (manufacturer == null)
			manufacturer = "";
		
		if (modelNamespace == null)
			modelNamespace = "";		
		
		boolean isFirstFlag = false;
		
		// get all device entries
		ArrayList<DeviceEntry> deviceEntries = settings.getDeviceEntries();    	    	

		// these models always get a fixed result instead of the settings lookup
		if (modelNamespace.toLowerCase().startsWith("t-01c"))
			isFirstFlag = false;
		else if (modelNamespace.toLowerCase().startsWith("is04"))
			isFirstFlag = false;
		else if (modelNamespace.toLowerCase().startsWith("sbm005sh"))
			isFirstFlag = false;
		else if (modelNamespace.toLowerCase().startsWith("gt-i9001"))
			isFirstFlag = false;    
		else if (modelNamespace.toLowerCase().startsWith("gt-i8150"))
			isFirstFlag = false;
		else if (modelNamespace.toLowerCase().startsWith("gt-i9103"))
			isFirstFlag = false;
		else if (modelNamespace.startsWith("SHW-M250S"))
			isFirstFlag = false;

		else
		{
			{
				// Recursing with "default" ends the recursion, because that call skips this step.
				// Its null model becomes empty, so it takes the first default entry whose model is
				// empty.
				if (!manufacturer.equals("default"))
					isFirstFlag = isFirstFlagForModel("default", null);                

				// Entries for the manufacturer are scanned in order. An empty-model entry sets a
				// manufacturer-wide value that a later one can replace, and an exact model match
				// wins and stops the scan. For example, with entries (acme, "", true) and (acme,
				// "m1", false), the model "m1" gives false and "m2" gives true.
				for (int i = 0; i < deviceEntries.size(); i++)
				{
					DeviceEntry de = (DeviceEntry)deviceEntries.get(i);

					if (de.getManufacturer().equalsIgnoreCase(manufacturer))
					{                
						if (de.getModel().equalsIgnoreCase(modelNamespace))
						{
							isFirstFlag = de.isFirstFlag();
							break;							
						}
						else if (de.getModel().length() == 0)
							isFirstFlag = de.isFirstFlag();
					}				
				}
			}
		}

		return isFirstFlag;
	}

	/**
	 * Same lookup order as isFirstFlagForModel, applied to the second flag, except that the listed
	 * prefixes always give true.
	 */
	public final boolean isSecondFlagForModel(String manufacturer, String modelNamespace)
	{
		if (manufacturer == null)
			manufacturer = "";
		
		if (modelNamespace == null)
			modelNamespace = "";		
		
		boolean isSecondFlag = false;
		
		// get all device entries
		ArrayList<DeviceEntry> deviceEntries = settings.getDeviceEntries();    	    	

		// these models always get a fixed result instead of the settings lookup
		if (modelNamespace.toLowerCase().startsWith("is04"))
			isSecondFlag = true;
		else if (modelNamespace.toLowerCase().startsWith("t-01c"))
			isSecondFlag = true;
		else if (modelNamespace.toLowerCase().startsWith("gt-i9001"))
			isSecondFlag = true;
		else if (modelNamespace.toLowerCase().startsWith("gt-i8150"))
			isSecondFlag = true;
		else
		{
			{                
				if (!manufacturer.equals("default"))
					isSecondFlag = isSecondFlagForModel("default", null);

				for (int i = 0; i < deviceEntries.size(); i++)
				{
					DeviceEntry de = (DeviceEntry)deviceEntries.get(i);

					if (de.getManufacturer().equalsIgnoreCase(manufacturer))
					{                
						if (de.getModel().equalsIgnoreCase(modelNamespace))
						{
							isSecondFlag = de.isSecondFlag();
							break;							
						}
						else if (de.getModel().length() == 0)
							isSecondFlag = de.isSecondFlag();
					}				
				}
			}
		}

		return isSecondFlag;
	}

	/**
	 * Gives true only for the listed prefixes. For any other model the second-flag lookup still
	 * runs and needs loaded settings, but either outcome leaves the result false.
	 */
	public final boolean isExcludedModel(String manufacturer, String modelNamespace)
	{
		boolean isExcludedModel = false;		
		
		if (modelNamespace.toLowerCase().startsWith("is03"))
		{
			isExcludedModel = true;
		}
		else if (modelNamespace.startsWith("SBM005SH"))
		{
			isExcludedModel = true;
		}
		else if (modelNamespace.toLowerCase().startsWith("is05"))
		{
			isExcludedModel = true;
		}
		else if (modelNamespace.toLowerCase().startsWith("htc desire"))
		{
			isExcludedModel = true;
		}
		else if (modelNamespace.startsWith("SBM005SH"))
		{
			isExcludedModel = true;
		}
		else
		{
			if (isSecondFlagForModel(manufacturer, modelNamespace))
			{
				isExcludedModel = false;
			}
		}

		return isExcludedModel;
	}
	

	/**
	 * Has no hardcoded prefixes. It does only the default-then-manufacturer lookup on the third
	 * flag.
	 */
	public final boolean isThirdFlagForModel(String manufacturer, String modelNamespace)
	{
		if (manufacturer == null)
			manufacturer = "";

		if (modelNamespace == null)
			modelNamespace = "";

		boolean isThirdFlag = false;

		// get all device entries
		ArrayList<DeviceEntry> deviceEntries = settings.getDeviceEntries();

		{                
			if (!manufacturer.equals("default"))
				isThirdFlag = isThirdFlagForModel("default", null);            

			for (int i = 0; i < deviceEntries.size(); i++)
			{
				DeviceEntry de = (DeviceEntry)deviceEntries.get(i);

				if (de.getManufacturer().equalsIgnoreCase(manufacturer))
				{                
					if (de.getModel().equalsIgnoreCase(modelNamespace))
					{
						isThirdFlag = de.isThirdFlag();
						break;							
					}
					else if (de.getModel().length() == 0)
						isThirdFlag = de.isThirdFlag();
				}				
			}
		}

		return isThirdFlag;
	}


	/**
	 * The "gt-i9101" prefix is enabled for any manufacturer. Otherwise the first flag must be set
	 * and the manufacturer must begin with "samsung", ignoring case. For example, "SAMSUNG" with
	 * "GT-I9000" and the first flag set gives true.
	 */
	public final boolean isSamsungModelEnabled(String manufacturer, String modelNamespace)
	{
		boolean isEnabled = false;

		if (modelNamespace.toLowerCase().startsWith("gt-i9101"))
			isEnabled = true;
		else if (isFirstFlagForModel(manufacturer,modelNamespace))
		{
			if(manufacturer.toLowerCase().startsWith("samsung"))
				isEnabled = true;
		}

		return isEnabled;
	}
}
