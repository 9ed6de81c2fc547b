/*
 * Holds the API view of one Neon file, filled field by field through package-private setters by
 * NeonFileMapper.toNeonFile and then read through NeonFileInfo getters. A null file id or default
 * name means the value is absent: the has-methods return false and the getters return an empty
 * array or empty string instead. equals and hashCode use only expiry, the file id contents and the
 * default name, so two objects that differ in state or properties can still be equal.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.PropertyInfo;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.core.ErrorFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Class providing information on a Neon file. 
 */
public final class NeonFile implements NeonFileInfo
{
	/**
	 * Null means no file id; setFileId keeps the given array itself, while getFileId hands out
	 * clones.
	 */
	private byte[] fileId = null;
	private String defaultName;
	private FileState state;
	private long revision;
	private String displayName;
	private String icon;
	private String description;
	private boolean vcpEnabled;
	private boolean readOnly;
	private boolean active;
	private List<RfInterface> rfInterfaces;
	private Map<String,PropertyInfo> properties;
	private boolean removable;
	private long expiry;
	/**
	 * Writes the same readOnly field as setReadOnly, so whichever is called last wins.
	 */
	void setLocked(boolean locked)
	{
		readOnly = locked;
	}

	void setActive(boolean active)
	{
		this.active = active;
	}

	void setDefaultName(String defaultName)
	{
		this.defaultName = defaultName;
	}

	void setVcpEnabled(boolean vcpEnabled)
	{
		this.vcpEnabled = vcpEnabled;
	}

	void setRemovable(boolean removable)
	{
		this.removable = removable;
	}

	void setDescription(String description)
	{
		this.description = description;
	}

	void setExpiry(long expiry)
	{
		this.expiry = expiry;
	}

	void setRevision(long revision)
	{
		this.revision = revision;
	}

	void setRfInterfaces(List<RfInterface> rfInterfaces)
	{
		this.rfInterfaces = rfInterfaces;
	}

	void setProperties(Map<String, PropertyInfo> properties)
	{
		this.properties = properties;
	}

	void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	void setState(FileState state)
	{
		this.state = state;
	}

	@Override
	public Map<String, PropertyInfo> getProperties()
	{
		return properties;
	}

	void setFileId(byte[] fileId)
    {
    	this.fileId = fileId;
    }


	/**
	 * Return the defined remote defined name of the Neon file.
	 *
	 * @return The defined name.
	 */
	@Override
	public String getDefaultName()
	{
		// A missing name is returned as an empty string, so only hasDefaultName tells an absent
		// name from an empty one.
		if(!hasDefaultName())
			return "";
		return defaultName;
	}

	@Override
	public boolean hasFileId()
	{
		return fileId != null;
	}

	@Override
    public boolean hasDefaultName()
    {
	    return defaultName != null;
    }

	@Override
	public FileState getState()
	{
		return state; 
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}
		NeonFile neonFile = (NeonFile)o;

		// Checks expiry first, then the file id by contents (Arrays.equals treats two null arrays
		// as equal), then the default name, where null matches only null.
		if (expiry != neonFile.expiry) return false;
		if (!Arrays.equals(fileId, neonFile.fileId)) return false;
		return (defaultName == null ? neonFile.defaultName == null : defaultName.equals(neonFile.defaultName));
	}

	@Override
	public long getExpiry()
	{
		return expiry;
	}

	@Override
	public byte[] getFileId()
    {
		if(!hasFileId())
			return new byte[]{};
		return fileId.clone();
    }

	@Override
	public int hashCode()
	{
		// Folds the 64-bit expiry into an int by xoring its two halves, then mixes in the same
		// fields equals uses; e.g. expiry 5 with a null file id and null name gives 53*(53*5+0)+0
		// = 14045.
		int result = (int)(expiry ^ (expiry >>> 32));
		result = 53 * result + Arrays.hashCode(fileId);
		result = 53 * result + (defaultName != null ? defaultName.hashCode() : 0);
		return result;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	public String toString()
	{
		String displayName = this.getDisplayName();
		String name;
		// Uses a non-empty display name if there is one; otherwise identifies the file by its hex
		// file id, then by default name, and with neither the text after "with" is left empty.
		if ((displayName == null) || displayName.isEmpty())
		{
			String idData;
			if (hasFileId())
			{
				idData = "file id: " + ErrorFactory.toHexString(getFileId());
			}
			else if (hasDefaultName())
			{
				idData = "file def. name: " + getDefaultName();
			}
			else
			{
				idData = "";
			}
			name = "TELMEREX neon file with " + idData + ", state " + state;
		}
		else
		{
			name  = "TELMEREX neon file with display name " + displayName + ", state " + state;
		}
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
