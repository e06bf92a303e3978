package PelveZo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

/** 
* <code>CfgFileReader</code> implements the <code>properties java file</code> server configuration file support
*/
public final class CfgFileReader 
{
    // Properties loaded from the configuration file; saved back to cvCFGFilename
    private Properties ivProp;
    private static final String cvCFGFilename= "ServerConfig.cfg";
    private Vector ivListeners=null;
    /** configuration file name , formed adding configuration subrelative path to executable subrelative path*/
    
    public static final String getDefaultCFGFilename() 
    {
        return "."+File.separator+cvCFGFilename;
    }
		
    /** builds, and reads configuration file from disk */
    public CfgFileReader(String CFGFilename) throws Exception
    {
        load(CFGFilename);
        ivListeners= new Vector();						
    }
		
    private final void load(String CFGFilename) throws Exception
    {
        ivProp= new Properties();
        FileInputStream fileinputstream =null;
        try 
        {
            fileinputstream= new FileInputStream(CFGFilename);
            ivProp.load(fileinputstream);
        }
        catch(Exception x) 
        {
            throw x;
        }
        finally
        {
            if (fileinputstream!= null)fileinputstream.close();
        }
    }
		
    /** saves the file disk file */
    public final void save() throws Exception	 
    {
        FileOutputStream fileoutputstream= new FileOutputStream(cvCFGFilename);
        try 
        {
            ivProp.store(fileoutputstream, "ServerConfig.cfg - Java FileServer Server  ");
        } 
        finally 
        {
            fileoutputstream.close();
        }
    }
		
    private final String getProperty(String s)
    {
        String value=ivProp.getProperty(s);
        if (value!=null) value= value.trim();
        return value;
    }
    
    private final int getIntProperty(String s, int defaultValue) 
    {
        int value=defaultValue;
        try
        {
            value=Integer.parseInt(getProperty(s));
        }
        catch(Exception x) 
        {
        }		
        return value;
		
    }
		
    /**
		@return true if the configuration manager objects should be read and regenerated
		*/
    public boolean re_initialization() 
    {
        return true;
    }
    /** gets listeners property; clones values */    
    private synchronized Vector cloneListeners() 
    {
        return (Vector) ivListeners.clone();
    }
    
    
    public int getFileServerServerPort() 
    {
        return getIntProperty("ftp.port", 21);
    }
	
    public Vector getFileServerUsersSettings()
    {
        Vector userdata = new Vector();
		String s = null;
		for(int i = 0; (s = getProperty("ftp.user" + i)) != null; i++)
			userdata.addElement(s);
        return userdata;
    }
	public static final void main(String[] args) 
	{
		try 
		{
			CfgFileReader cfgfilereader= new CfgFileReader(getDefaultCFGFilename());
            cfgfilereader.save();
		}
		catch(Exception exception) 
		{
			System.out.println(exception);
		}
	}
}
