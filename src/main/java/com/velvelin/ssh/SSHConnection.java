/*
 * Wraps a JSch SSH session to one host, used to run remote commands and forward ports. Either
 * constructor opens the session at once, and SSHUserInfo answers password and keyboard-interactive
 * prompts with the supplied password. The four-argument form also loads .pem identities from an
 * agent directory. executeCommand opens a new exec channel on that session for each call and
 * returns the collected standard output. closeSSHConnection disconnects the last channel and then
 * the session.
 */
package com.velvelin.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.InputStream;

public class SSHConnection
{

    private String hostname     = "";
    private String username     = "";
    private String password     = "";
    private String os           = "";
    private int port            = 22;      // default for SSH
    private Channel channel;
    private Session session;

    /**
     * Connects on port 22. Any failure is rethrown as a bare Exception, without the original
     * cause.
     */
    public SSHConnection( String hostname, String username, String password ) throws Exception
    {

        this.hostname = hostname;
        this.username = username;
        this.password = password;

        try
        {
            JSch jsch = new JSch();
            session = jsch.getSession( this.username, this.hostname , 22 );

            SSHUserInfo ui = new SSHUserInfo( this.password );
            session.setUserInfo( ui );

            session.connect();

        }
        catch( Exception e )
        {
            throw new Exception();
        }
    }


    public SSHConnection( String hostname, String username, String password, int port ) throws Exception
    {

        this.hostname = hostname;
        this.username = username;
        this.password = password;
        this.port = port;

        try
        {
            JSch jsch = new JSch();
            
            String fileSeparator = System.getProperty("file.separator");
            String javaDir = System.getProperty( "java.home" );
            // Goes two directories up from java.home and looks in an agent folder there; e.g.
            // java.home /opt/x/jdk/jre gives /opt/x/agent. If java.home has too few separators,
            // lastIndexOf returns -1 and substring throws.
            String jdkDir  = javaDir.substring(0, javaDir.lastIndexOf( fileSeparator ) );
            String jreDir  = jdkDir.substring(0, jdkDir.lastIndexOf( fileSeparator ) );
            String keyDir  = jreDir + fileSeparator + "agent";
            File file = new File( keyDir );
            String[] keyFiles = file.list();
            
            // list() returns null when the folder is missing; in that case no keys are loaded and
            // only the password is offered.
            if( keyFiles != null )
            {
                for( int i = 0; i < keyFiles.length; i++ )
                {
                    // Only .pem files, matched case-insensitively, are added as identities, in
                    // list() order.
                    if( keyFiles[i].toLowerCase().endsWith(".pem") )
                    jsch.addIdentity( keyDir + fileSeparator + keyFiles[i]);
                }
            }
            session = jsch.getSession( this.username, this.hostname , this.port );
            SSHUserInfo ui = new SSHUserInfo( this.password );
            session.setUserInfo( ui );
            session.connect();
        }

        catch( Exception e )
        {
            e.printStackTrace();
            throw new Exception();
        }
    }

    
    public String executeCommand( String command ) throws Exception
    {
       
        String strCR = "\n";
        command = command + strCR;
        String response = "";
        int maxResponseBytes = 1024;
        int bytesRead = 0;

        try
        {
            
            channel = session.openChannel( "exec" );

            ((ChannelExec)channel).setCommand(command);
            // No stdin is supplied, and the remote standard error is copied to this process's
            // System.err rather than into the response.
            channel.setInputStream(null);
            ((ChannelExec)channel).setErrStream(System.err, true);

            InputStream in = channel.getInputStream();

            channel.connect();

            // Output is drained in 1024-byte chunks whenever bytes are available. The loop then
            // checks for channel close and sleeps one second between checks, so a slow command
            // costs at least one sleep per second.
            byte[] tmp = new byte[maxResponseBytes];
            while(true)
            {
                while( ( in.available() ) > 0)
                {
                    bytesRead = in.read( tmp, 0, maxResponseBytes);
                    if ( bytesRead < 0 )
                        break;
 
                    response = response + new String( tmp, 0, bytesRead );

 
                }
                if( channel.isClosed() )
                {
                    break;
                }
                try
                {
                    Thread.sleep(1000);
                }
                catch( Exception ee )
                
                {
                }
            }
        }
        catch( Exception e )
        {
            throw new Exception();

        }


        return response;
    }

    /**
     * Disconnects the channel from the last executeCommand call, if there was one, and then the
     * session.
     */
    public void closeSSHConnection()
    {
        if( channel != null )
            channel.disconnect();
        session.disconnect();
    }


    /**
    Supplies the stored password to JSch for password and keyboard-interactive logins.
    */
    public static class SSHUserInfo implements UserInfo, UIKeyboardInteractive
    {
        String passwd;

        public SSHUserInfo( String passwd )
        {
            this.passwd = passwd;
        }

        public String getPassword()
        {
            return passwd;
        }

        public String getPassphrase()
        {
            return null;
        }

        public void showMessage( String message )
        {
        }

        /**
         * Returning true lets JSch go on to read the password from getPassword().
         */
        public boolean promptPassword( String message )
        {
            return true;
        }

        public boolean promptPassphrase( String message )
        {
            return true;
        }

        public boolean promptYesNo( String message )
        {
            return true;
        }

        /**
         * Answers every keyboard-interactive request with the password as the single response,
         * which fits servers that ask exactly one question.
         */
        public String[] promptKeyboardInteractive( String destination, String name, String instruction, String[] prompt, boolean[] echo )
        {
            String[] responses = new String[1];
            responses[0] = passwd;
            return responses;
        }
    }


    /**
     * Forwards local port localPort through the session to remotePort on hostname as reached from
     * the SSH server. Returns false instead of throwing on failure, e.g. when the local port is
     * already bound.
     */
    public boolean createSSHTunnel( int remotePort, int localPort )
    {
        try
        {
            session.setPortForwardingL( localPort, hostname, remotePort );
            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }
    }
}
