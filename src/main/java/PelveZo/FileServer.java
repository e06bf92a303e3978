/*
 * Starts a background thread that creates an 'ftp' directory in the working directory if it is
 * missing, then passes control to FileServerDaemon.main with the configuration file name and port
 * 21.
 */
package PelveZo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

public class FileServer implements Runnable
{
  ServerSocket servsock;
  static int port = 21;
  public static void main(String[] args) throws IOException{
    new Thread(new FileServer()).start();
  }
  
  @Override
  public void run()
    {
        createFolder("ftp");
        FileServerDaemon.main(new String[] {"ServerConfig.cfg", String.valueOf(port)});
    }
    
    public void createFolder(String dir)
    {
        File f = new File(dir);
        try
        {
            if(!f.exists()){
                f.mkdir();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
