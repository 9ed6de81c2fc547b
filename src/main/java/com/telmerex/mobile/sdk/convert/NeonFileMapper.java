package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.NeonSubFileInfo;
import com.telmerex.mobile.sdk.api.types.PropertyInfo;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.ValueType;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.CredentialProperty;
import com.telmerex.mobile.sdk.credential.FileTransferEvent;
import com.telmerex.mobile.sdk.credential.PropertyData;
import com.telmerex.mobile.sdk.credential.PropertyKey;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn the SDK's internal file and transfer objects into the types handed out
 * through the library API. The class is abstract only so it cannot be instantiated.
 */
public abstract class NeonFileMapper
{
	/**
	 * Converts an interface implementation of a Neon File to the API representation. 
	 * @param telmerexFile A Neon File implementation. 
	 * @return A Neon File for the library API.  
	 * @throws FileException
	 */
	public static NeonFileInfo toNeonFile(Credential telmerexFile) throws FileException
	{
		try
		{
			// convert first mandatory data
			NeonFile neonFile = new NeonFile();
			// The unknown state aborts the whole conversion. Because the throw sits inside the
			// try, it is caught below and rethrown as a general error, so the "Unknown Filestate"
			// text only reaches callers as the cause.
			switch(telmerexFile.getState())
			{
			case available:
				neonFile.setState(FileState.AVAILABLE);
				break;
			case deployed:
				neonFile.setState(FileState.DEPLOYED);
				break;
			case removed:
				neonFile.setState(FileState.REMOVED);
				break;
			case request_add:
				neonFile.setState(FileState.REQUEST_ADD);
				break;
			case request_remove:
				neonFile.setState(FileState.REQUEST_REMOVE);
				break;
			case remove_in_progress:
				neonFile.setState(FileState.REMOVE_IN_PROGRESS);
				break;
			case deploy_in_progress:
				neonFile.setState(FileState.DEPLOY_IN_PROGRESS);
				break;
			case rejected:
				neonFile.setState(FileState.REJECTED);
				break;
            case unknown:
            {
                ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Unknown Filestate");
                throw new FileException(error);
            }
			}
			neonFile.setRevision(telmerexFile.getRevision());
			HashMap<String, PropertyInfo> mapKeyed = new HashMap<>();
			HashMap<String, PropertyInfo> mapNamed = new HashMap<>();
			// Keyed properties feed the fixed fields read below. Named properties are exposed as
			// the generic property map. A property that is neither keyed nor named is dropped.
			for (CredentialProperty property : telmerexFile.getProperties())
			{
				// we need to create a new type for the API representation. 
				PropertyData value = property.getValue();
				PropertyValue propertyValue = new PropertyValue();
				// A value type not listed here leaves the PropertyValue at its defaults: empty
				// strings, 0 and unknownValue.
				switch(value.getType())
				{
				case stringValue:
					{
						propertyValue.setStringValue(value.getStringValue(), ValueType.stringValue);
						break;
					}
				case longValue:
					{
						propertyValue.setLongValue(value.getLongValue(), ValueType.longValue);
						break;
					}
				case base64Value:
					{
						propertyValue.setStringValue(value.getBase64Value(), ValueType.base64Value);
						break;
					}
				}
				// note that maps require unique keys, which we assume to be unique per file
				if(property.isKeyed())
				{
					// if a keyed property has no key, we can safely ignore it. 
					PropertyKey propertyKey = property.getKey();
					// A later property with the same key or name replaces the earlier one in the
					// map.
					if(propertyKey != null)
					    mapKeyed.put(propertyKey.getName(), propertyValue);
				}
				else if(property.isNamed())
				{
					// same here for the name. 
					String name = property.getName(); 
					if( name != null)
					    mapNamed.put(name, propertyValue);
				}
			}
			
			if(telmerexFile.hasFileName())
			{
				neonFile.setFileId(telmerexFile.getFileName().getValue());
				neonFile.setExpiry(telmerexFile.getFileName().getType());
			}
			// This runs after the file identity block, so when both are present the expiry from
			// the default name info wins.
			if(telmerexFile.getDefinition().getIdentifier() != null)
			{
			    neonFile.setDefaultName(telmerexFile.getDefinition().getIdentifier()); 
			    neonFile.setExpiry(telmerexFile.getDefinition().getType());
			}
			// Missing display name, icon or description become empty strings, never null.
			if(mapKeyed.containsKey("displayName"))
			    neonFile.setDisplayName(mapKeyed.get("displayName").getStringValue());
			else
			    neonFile.setDisplayName("");
			
			if(mapKeyed.containsKey("icon"))
			    neonFile.setIcon(mapKeyed.get("icon").getBase64Value());
			else
			    neonFile.setIcon("");
			
			if(mapKeyed.containsKey("description"))
			    neonFile.setDescription(mapKeyed.get("description").getStringValue());
			else
			    neonFile.setDescription("");
			
			if(mapKeyed.containsKey("vcp"))
			{
			    // Any positive number enables VCP. Zero, a negative number, or a value that was
			    // not stored as a long (which reads as 0) disables it.
			    if(mapKeyed.get("vcp").getLongValue() > 0)
				   neonFile.setVcpEnabled(true);
			    else
			    	neonFile.setVcpEnabled(false);
			}
			else
				neonFile.setVcpEnabled(false);
			
			List<RfInterface> interfaces = new ArrayList<>(2);
			// The BLE flag always adds both peripheral and central together, so the list holds at
			// most three entries.
			if(mapKeyed.containsKey("rfInterfaceBleEnabled"))
			{
			    if(mapKeyed.get("rfInterfaceBleEnabled").getLongValue() > 0)
			    {
			        interfaces.add(RfInterface.BLE_PERIPHERAL);
				    interfaces.add(RfInterface.BLE_CENTRAL);
			    }
			}
			if(mapKeyed.containsKey("rfInterfaceHceEnabled"))
			{
			    if(mapKeyed.get("rfInterfaceHceEnabled").getLongValue() > 0)
			        interfaces.add(RfInterface.NFC_HCE);
			}
			neonFile.setRfInterfaces(interfaces);
			neonFile.setProperties(mapNamed);
            neonFile.setLocked(telmerexFile.isLocked());
            neonFile.setRemovable(telmerexFile.isRemovable());
            neonFile.setActive(telmerexFile.isActive());
			return neonFile; 
		}
		// the call of this method is in terms of a FileException, so any unexpected conversion lead to a general error. 
		catch (Exception e)
		{
			ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "General Error.", e);
			throw new FileException(error);
		}
	}
	
	/**
	 * Converts an interface implementation of a Neon file transfer event to the API representation. 
	 * @param telmerexFile A transfer event implementation.
	 * @return A Neon sub file for the library API.   
	 * @throws FileException
	 */
	public static NeonSubFileInfo toSubFile(FileTransferEvent telmerexFile) throws FileException
	{
		try
		{
			NeonSubFile neonSubFile = new NeonSubFile();
			if(telmerexFile.getFileIdentity()!= null)
			{
				neonSubFile.setFileId(telmerexFile.getFileIdentity().getValue());
				// The project id is filled from the identity's expiry getter.
				neonSubFile.setProjectId(telmerexFile.getFileIdentity().getType());
			}
			return neonSubFile; 
		}
		// the call of this method is in terms of a FileException, so any unexpected conversion lead to a general error. 
		catch (Exception e)
		{
			ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "General Error.", e);
			throw new FileException(error);
		}
	}
}
