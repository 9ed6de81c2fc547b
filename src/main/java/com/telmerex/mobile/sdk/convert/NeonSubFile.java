/*
 * Holds a sub file's project id and file id, set through package-private setters by
 * NeonFileMapper.toSubFile. getFileId returns a clone, or an empty array when no id was set;
 * toString always shows the project id and adds the hex file id only when one is present.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.NeonSubFileInfo;
import com.telmerex.mobile.sdk.core.ErrorFactory;

/**
 * Class providing information on a Neon sub file. 
 */
public final class NeonSubFile implements NeonSubFileInfo
{
	private byte[] fileId = null;
	private long projectId;
	void setProjectId(long projectId)
	{ 
		this.projectId = projectId;
	}
	void setFileId(byte[] fileId)
	{ 
		this.fileId = fileId;
	}
	
	public boolean hasFileId()
	{ 
		return fileId != null;
	}
	
	public byte[] getFileId()
    { 
		if(!hasFileId())
			return new byte[]{};
		return fileId.clone();
    }

	@Override
	public String toString()
	{
		String name = "TELMEREX neon sub file with project id: " + projectId;
		if (hasFileId())
		{
			name += " file id: " + ErrorFactory.toHexString(getFileId());
		}
		return name;
	}
}
