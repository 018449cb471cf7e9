/*
 * Runs an interactive administration shell that reads lines from standard input or a script file,
 * splits each line into a command word and its arguments, and invokes the matching static method
 * through reflection. The constructor builds a table from lower-case command words to methods. For
 * each line, getCommand tokenizes the text and joins quoted spans, while dealWithInput and
 * parseArgument fill the shared static argument array before the chosen method runs. Command
 * methods read positional arguments from that array, where null means absent, and reach the
 * configuration server through one shared utility object that is non-null only while connected.
 * Failures are caught and printed as a one-line message, with the full cause chain added when
 * debug is on.
 */
package com.bradetec.mx.config.tools.admin;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFProxyException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * A utility class implementing a command line to
 * alter the configuration of a domain.
 */

public final class ConfigCommandLine
{
    /**
     * Matched case-insensitively against the overwrite argument of import-bean, import-beans and
     * import-type. Any other text, or a missing argument, means no overwrite.
     */
    private static final String OVERRIDE = "override";

    /**
     * default url for Sonic Container.
     */
    private static final String DEFAULT_URL = "localhost";

    /**
     * default user of Sonic Container.
     */
    private static final String DEFAULT_USER = "Administrator";

    /**
     * default password of Sonic Container.
     */
    private static final String DEFAULT_PASSWORD = "Administrator";

    /**
     * default domain name.
     */
    private static final String DEFAULT_DOMAIN = "Domain1";

    /**
     * command name for help.
     */
    private static final String HELP_STRING = "help";

    /**
     * prompt word.
     */
    private static final String PROMPT_WORD = "ConfigAdmin> ";

    /** Arguments */
    private static volatile String[] m_arguments;

    /** Echo command */
    private static boolean m_echo = false;

    /** Debug mode */
    private static boolean m_debug = false;

    /** Config Server Utility */
    private static volatile ConfigServerUtility m_csu = null;

    /** command method cash */
    private Method m_commandMethod;
    
    /** Input command */
    private String m_inputCommand;

    /** Argument count */
    private int m_argumentCount;

    /** To see the exit command */
    private boolean m_bye = false;

    /** Help to be displayed */
    private boolean m_help = false;

    /** Newly looked-up command method */
    private Method m_newCommandMethod;

    /** Command Hashtable*/
    private Hashtable m_commands = new Hashtable();

    /** Configuration Client Class */
    private Class m_clClass = ConfigCommandLine.class;

    /**
     * Builds the dispatch table. Each key is a lower-case command word, and several words map to
     * the same method, such as exit and bye, or help and ?. Every registered method is static and
     * takes no parameters, so each reads its input from m_arguments instead.
     */
    public ConfigCommandLine()
    {
        super();

        // fill command hashtable
        try
        {
            // meta commands
            m_commands.put("exit", m_clClass.getDeclaredMethod("exit", new Class[]{}));
            // bye shares the exit Method, so both words end the process whether they are typed
            // alone or reach the table with extra text.
            m_commands.put("bye", m_clClass.getDeclaredMethod("exit", new Class[]{}));
            m_commands.put("help", m_clClass.getDeclaredMethod("help", new Class[]{}));
            m_commands.put("?", m_clClass.getDeclaredMethod("help", new Class[]{}));
            m_commands.put("connect", m_clClass.getDeclaredMethod("connect", new Class[]{}));
            m_commands.put("direct-connect", m_clClass.getDeclaredMethod("directConnect", new Class[]{}));
            m_commands.put("disconnect", m_clClass.getDeclaredMethod("disconnect", new Class[]{}));
            m_commands.put("import-bean", m_clClass.getDeclaredMethod("importBean", new Class[]{}));
            m_commands.put("import-beans", m_clClass.getDeclaredMethod("importBeans", new Class[]{}));
            m_commands.put("export-bean", m_clClass.getDeclaredMethod("exportBean", new Class[]{}));
            m_commands.put("export-beans", m_clClass.getDeclaredMethod("exportBeans", new Class[]{}));
            m_commands.put("delete-bean", m_clClass.getDeclaredMethod("deleteBean", new Class[]{}));
            m_commands.put("delete-beans", m_clClass.getDeclaredMethod("deleteBeans", new Class[]{}));

            m_commands.put("list", m_clClass.getDeclaredMethod("list", new Class[]{}));
            m_commands.put("import-type", m_clClass.getDeclaredMethod("importType", new Class[]{}));
            m_commands.put("import-type-properties", m_clClass.getDeclaredMethod("importTypeProperties", new Class[]{}));
            m_commands.put("import-ivalues", m_clClass.getDeclaredMethod("importInitialValues", new Class[]{}));
            m_commands.put("delete-type", m_clClass.getDeclaredMethod("deleteType", new Class[]{}));

            m_commands.put("dump-ds", m_clClass.getDeclaredMethod("dumpDS", new Class[]{}));
            m_commands.put("seed-ds", m_clClass.getDeclaredMethod("seedDS", new Class[]{}));
            m_commands.put("set-workspace", m_clClass.getDeclaredMethod("setWorkspace", new Class[]{}));

            // centralized install & file manipulation
            m_commands.put("import-file", m_clClass.getDeclaredMethod("importFile", new Class[]{}));
            m_commands.put("copy-files", m_clClass.getDeclaredMethod("copyFiles", new Class[]{}));
            m_commands.put("import-files", m_clClass.getDeclaredMethod("importFiles", new Class[]{}));
            m_commands.put("create-folder", m_clClass.getDeclaredMethod("createFolder", new Class[]{}));
            m_commands.put("delete-files", m_clClass.getDeclaredMethod("deleteFiles", new Class[]{}));

            // meta commands
            m_commands.put("echo", m_clClass.getDeclaredMethod("echo", new Class[]{}));
            m_commands.put("debug", m_clClass.getDeclaredMethod("debug", new Class[]{}));
            
            // centralized install & file manipulation
            m_commands.put("rename-folder", m_clClass.getDeclaredMethod("renameFolder", new Class[]{}));
            m_commands.put("rename-file", m_clClass.getDeclaredMethod("renameFile", new Class[]{}));
            m_commands.put("copy-ds-files-to-container-caches", m_clClass.getDeclaredMethod("copyDSFilesToContainerCaches", new Class[]{}));
            m_commands.put("modify-archive-search-path", m_clClass.getDeclaredMethod("modifyArchivesSearchPath", new Class[]{}));
        }
        catch (NoSuchMethodException e)
        {
            // A failed lookup skips every put that follows it in this block. Those later commands
            // would then be missing from the table and reported as unknown.
            System.err.println( e.getMessage() );
        }
    }

    /**
     * Get arguments
     * @param arguments  command line arguments
     */
    public void setArguments(String[] arguments)
    {
        // Replaces the shared argument array. getCommand replaces it again through cleanInput
        // before parsing each line.
        m_arguments = arguments;
    }

    /**
     * Obitain a command from the standard input stream.
     */
    public void getCommand()
    {
        // Wraps standard input. The call keeps reading until end of input or an exit command, and
        // both of those end the process.
        getCommand(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Obitains a command from the specified reader.
     * @param reader the location from which the command will be read
     */
    public void getCommand(BufferedReader reader)
    {
    	// Cleared so a new reader is processed even if an earlier call had set the flag.
    	m_bye = false;

    	while ( m_bye == false )
    	{
        	// Resets the per-line state: a fresh 75-slot argument array with every slot null, an
        	// argument count of zero, and no chosen method. Without this, arguments or a command
        	// from the previous line would carry over into this one.
        	cleanInput();
        	
        	prompt();
        	
        	try 
        	{
        		String line = reader.readLine();
        	
        		// The raw line is compared whole, so only an exact "exit" or "bye" is caught here.
        		// A line with surrounding spaces still reaches the same exit method through the
        		// command table. A null line means end of input, which for a script file ends the
        		// process too.
        		if ( line == null || line.equals("exit") || line.equals("bye") ) 
        		{
        			m_bye = true;
        			// exit calls System.exit, so nothing after this runs.
        			exit();
        		}

        		// Printing the line after reading it shows which command ran when input comes from
        		// a script rather than the keyboard.
        		if (m_echo)
        		{
     				System.out.println(line);
     				System.out.flush();
        		}
            
        		String spaceDelims = " \n\t\r";

        		// returnDelims is true, so each space, tab or line break comes back as its own
        		// one-character token, which the check below skips.
        		StringTokenizer inputTokenizer = new StringTokenizer(line, spaceDelims, true);

        		boolean unbalancedQuote = false; 
        		
        		while (inputTokenizer.hasMoreElements() && m_help == false && unbalancedQuote == false)
        		{
        			// The delimiter set is passed again on every token because the quote branch
        			// below switches the tokenizer's delimiters to the quote character. That
        			// switch persists until it is reset here.
        			String token = inputTokenizer.nextToken(spaceDelims);
        			
        			if ( spaceDelims.indexOf(token) != -1 )
        			{
        				continue;
        			}

					int lastIndex;
        			
        			// An odd quote count means a quoted argument holds whitespace and continues in
        			// later tokens. For the line import-bean "my file" override, the token "my has
        			// one quote.
        			if ( (lastIndex = token.indexOf("\"")) != -1)
        			{
        				// if single quote, get more tokens
        				int countDoubleQuotes = 1; //first token starts with one
        				
        				while ( (lastIndex = token.indexOf("\"", lastIndex +1)) != -1 )
        				{
        					countDoubleQuotes++;
        				}
        				
        				if ( (countDoubleQuotes % 2) != 0 ) //unbalanced quotes
        				{
        					// append everything up to the closing quote
            				if ( inputTokenizer.hasMoreTokens() )
            				{
            					// Switching the delimiter to the quote appends everything up to
            					// the next quote, spaces included. For example, "my plus " file"
            					// gives "my file. Because delimiters are returned, the next token
            					// should be the closing quote itself.
            					token = token + inputTokenizer.nextToken("\"");
            					// If the line ends before a closing quote arrives, the argument
            					// stays open and the whole line is rejected as unbalanced.
            					if ( inputTokenizer.hasMoreTokens() && inputTokenizer.nextToken().equals("\"") )
            					{
            						token = token + "\"";
            					}
            					else
            					{
            						unbalancedQuote = true;
            					}
            				}
            				else
            				{
            					// A quote in the last token of the line, as in list "abc, leaves
            					// nothing to join, so the line is unbalanced.
            					unbalancedQuote = true;
            				}		            					
        				}
        			}		
        			
        			try
        			{
        				// Stops at the first unbalanced quote or unknown command word. A
        				// NoSuchMethodException from dealWithInput is only printed, and the loop
        				// moves on to the next token.
        				if (unbalancedQuote || dealWithInput(token) == false)
        				{
        					break;
        				}
        			}
        			catch (NoSuchMethodException e)
        			{
        				System.err.println( e.getMessage() );
        			}
        		}
        		
        		// An unbalanced line prints a marker and runs no command, even when a command word
        		// had already been recognized.
        		if (unbalancedQuote)
        		{
					 System.err.println("UNBALANCED_QUOTES");
        		}
        		else if ( m_commandMethod != null )
        		{
        			// invoke
        			try
        			{
        				// Every registered method is static, so Method.invoke ignores the receiver
        				// passed here. Arguments reach the method through m_arguments.
        				m_commandMethod.invoke(m_clClass, new Object[]{});
        			}
        			catch (InvocationTargetException e)
        			{
        				// Reflection wraps whatever the command throws. The target is unwrapped so
        				// the user sees the command's own message, such as "Not connected to a
        				// domain.".
        				showError(e.getTargetException());
        			}
        			catch (Exception e)
        			{
        				// Failures from invoke itself, such as IllegalAccessException or an
        				// IllegalArgumentException, are reported the same way.
        				showError(e);
        			}
        		}
        	}
        	catch (IOException e)
        	{
        		// A read failure on the input is reported and then ends the process with exit.
        		System.err.println( "cannot process the command " + e.getMessage() );
        		exit();
        	}
    	}
 	}

    /**
     * Deal with the input token.
     * @param  token  to be analized.
     * @return false if the command is unknown.
     */
    private boolean dealWithInput(String token)
        throws NoSuchMethodException
    {
        boolean ret = true;

        // Tokens are joined with single spaces in m_inputCommand. While no argument is stored, the
        // joined text is what gets looked up.
        if ( m_inputCommand == null || m_inputCommand.equals("") )
        {
            m_inputCommand = token;
        }
        else
        {
            m_inputCommand += (" " + token);
        }

        // While the argument count is zero, each token is first tried as part of a command word,
        // lower-cased. Trace connect myhost admin: "connect" selects the connect method; "connect
        // myhost" has no entry, so myhost becomes m_arguments[0]; admin then goes straight to
        // parseArgument as m_arguments[1]. A token that stores nothing, such as a lone comma,
        // leaves the count at zero, so lookup continues on the next token.
        if ( m_argumentCount == 0 )
        {
            // get the command method
            m_newCommandMethod = (Method) m_commands.get(m_inputCommand.toLowerCase());
            if(m_newCommandMethod == null)
            {
                if(m_commandMethod != null)
                {
                    parseArgument(token);
                }
                else
                {
                    // An unknown first word rejects the whole line. Returning false makes
                    // getCommand leave its token loop, and with no method chosen nothing is
                    // invoked.
                    System.err.println( "Unknown command : " + m_inputCommand );
                    System.err.println("  Type 'help' to view the list of available commands");
                    ret = false;
                }
            }
            else
            {
                // A later joined text that is also a key would replace the chosen method. None of
                // the keys shown contains a space.
                m_commandMethod = m_newCommandMethod;
            }
        }
        else
        {
            // deal with arguments
            parseArgument(token);
        }

        // toggle help
        if ( m_commandMethod == null &&
             token.compareTo(HELP_STRING) == 0 )
        {
            // Chooses help when no command was chosen and the token is exactly "help" in lower
            // case. Setting m_help makes the token loop in getCommand stop reading further tokens.
            m_commandMethod = m_clClass.getDeclaredMethod("help", new Class[]{});
            if ( m_inputCommand.compareTo(HELP_STRING) == 0 )
            {
                m_inputCommand = "";
            }
            else
            {
                m_inputCommand = m_inputCommand.substring(0, m_inputCommand.length()-2);
            }
            m_help = true;
        }

        return ret;
    }

    /**
     * Parse the argument.
     * @param  token for argument.
     */
    private void parseArgument(String token)
    {
        // Splits one token, either whitespace-free or joined from quotes, into comma-separated
        // arguments and stores each in the next slot. Commas and quotes come back as tokens so the
        // code can tell whether it is inside quotes, and a comma inside quotes stays as text.
        // Trace a,"b,c": the first comma ends a, the quoted comma is kept, the closing quote ends
        // the token, and stripping the outer quotes gives b,c.
        StringTokenizer firstArgTokenizer = new StringTokenizer(token, ",\"\t ", true);
        while( firstArgTokenizer.hasMoreTokens() )
        {
            String arg = "";
            boolean inDoubleQuotes = false;
            boolean completeToken = false;
            while(!completeToken)
            {
                String subToken = firstArgTokenizer.nextToken();
                if( subToken.compareTo(",") == 0 )
                {
                    if( inDoubleQuotes )
                    {
                        arg += subToken;
                    }
                    else
                    {
                        completeToken = true;
                    }
                }
                else if( subToken.compareTo("\"") == 0 )
                {
                    inDoubleQuotes = !inDoubleQuotes;
                    arg += subToken;
                }
                else
                {
                    arg += subToken;
                }

                // The last sub-token always completes the current argument, so an open quote at
                // the end of a token is not treated as an error here.
                if(!firstArgTokenizer.hasMoreTokens())
                {
                    completeToken = true;
                }
            }

            // remove leading and trailing quotes
            if( arg.length() > 0 )
            {
                // Only one pair of outer quotes is removed. A bare "" becomes the empty string and
                // is still stored. In contrast, an empty piece between two commas, as in a,,b,
                // fails the length check and is dropped without taking a slot.
                if( arg.charAt(0) == '"' && arg.charAt(arg.length() - 1) == '"' )
                {
                    if( arg.length() == 2 )
                    {
                        // empty string, set to ""
                        arg = "";
                    }
                    else
                    {
                        // string is quoted, remove quotes
                        arg = arg.substring(1, arg.length () - 1);
                    }
                }

                // The count keeps rising across all tokens of one line, so slot numbers are
                // positions on the line, not within a token.
                m_arguments[m_argumentCount++] = arg;
            }
        }
    }

    /**
     * Clean input.
     */
    private void cleanInput()
    {
        // Commands read only their leading slots and treat a null slot as a missing argument.
        m_arguments = new String[75];
        m_argumentCount = 0;
        m_commandMethod = null;
        m_newCommandMethod = null;
        m_inputCommand = "";
    }

    /**
     * For user interface, "exit" does exit.
     */
    public static void exit()
    {
        System.err.println("Shutting down...");

        // The status is 0 whether the process ends by the exit command, end of input, or a read
        // error.
        System.exit( 0 );

    }

    /**
     * Shows the error with its message.
     * @param  e   exception to be shown.
     */
    private void showError(Throwable e)
    {
        // For a ProxyRuntimeException the message comes from its target exception, where it has one.
        // A null message prints as "Error: null".
        String msg = null;
        if ( e instanceof ProxyRuntimeException && ((ProxyRuntimeException)e).getTargetException() != null )
        {
            msg = ((ProxyRuntimeException)e).getTargetException().getMessage();
        }
        else
        {
            msg = e.getMessage();
        }

        // In debug mode the full unwrapped exception chain, with stack frames, is written before
        // the one-line message.
        if ( m_debug )
        {
            printExceptionInfo(e);
        }
        
        System.err.println("Error: " + msg);
    }
    
    /**
     * Guards connect and direct-connect. A non-null m_csu is the only marker of a live connection
     * in this class.
     */
    private static void checkNotConnected() throws Exception
    {
    	if (m_csu != null)
    	{
    		throw new Exception("Already connected to a domain.");    		
    	}
    }

    /**
     * Guards every server command. The thrown exception reaches showError and prints as "Error:
     * Not connected to a domain.".
     */
    private static void checkConnected() throws Exception
    {
    	if (m_csu == null)
    	{
    		throw new Exception("Not connected to a domain.");    		
    	}
    }

    /**
     * Reads url from slot 0 (defaulting to ds.xml), domain from 1, user from 2, password from 3,
     * and request timeout from 4. Unlike connect, a missing user or password stays null.
     */
    public static void directConnect() throws Exception
    {
    	checkNotConnected();

        String url = m_arguments[0];
        String domain = m_arguments[1];
        String user = m_arguments[2];
        String password = m_arguments[3];
        String timeoutStr = m_arguments[4];

        if ( url == null )
        {
            url = "ds.xml";
        }
        domain = configDomain(domain, url);

		try
		{
			m_csu = new ConfigServerUtility();
            if (timeoutStr != null)
            {
			    // The timeout text must parse as an int. Otherwise NumberFormatException is thrown
			    // inside the try, so m_csu is cleared and the error is rethrown.
			    m_csu.setRequestTimeout(new Integer(timeoutStr).intValue());
            }
			m_csu.connect(domain, url, user, password, true);

			System.out.println("    Connected to Configuration Server for domain " + domain + " on " + url);
		}
		catch (Exception e)
		{
			// Clearing m_csu restores the not-connected state after a failed attempt, so a later
			// connect is not refused as already connected.
			m_csu = null;
        	throw e;
		}
    }

    /**
     * Reads url from slot 0, user from 1, password from 2 and domain from 3. A missing url, user
     * or password takes the class default, and a missing domain takes DEFAULT_DOMAIN in
     * configDomain. No timeout is read here.
     */
    public static void connect() throws Exception
    {
    	checkNotConnected();

        String url = m_arguments[0];
        String user = m_arguments[1];
        String password = m_arguments[2];
        String domain = m_arguments[3];

        if ( url == null )
        {
            url = DEFAULT_URL;
        }
        if ( user == null )
        {
            user = DEFAULT_USER;
        }
        if ( password == null )
        {
            password = DEFAULT_PASSWORD;
        }

        domain = configDomain(domain, url);

		try
		{
			m_csu = new ConfigServerUtility();
			m_csu.connect(domain, url, user, password, true);

			System.out.println("    Connected to Configuration Server for domain " + domain + " on " + url);
		}
		catch (Exception e)
		{
			m_csu = null;
        	throw e;
		}
    }

	/**
	 * Prints the connecting line before the attempt in both connect forms, so the line appears
	 * even when the connection then fails.
	 */
	private static String configDomain(String domain, String url) 
	{
        if ( domain == null )
        {
            domain = DEFAULT_DOMAIN;
        }

        System.out.println("Connecting to domain " + domain + " on " + url + " ..." );
        
		return domain;
	}

    /**
     * m_csu is cleared only after disconnect returns. If disconnect throws, the utility is kept
     * and the shell still counts as connected.
     */
    public static void disconnect() throws Exception
    {
    	checkConnected();

        System.out.println("Disconnecting from domain ..." );

        m_csu.disconnect();
    	m_csu = null;
    	
        System.out.println("    Done" );
    }

    /**
     * Reads the file name from slot 0 and an optional override word from slot 1.
     */
    public static void importBean() throws Exception
    {
    	checkConnected();

        String filename = m_arguments[0];
        checkFileName(filename);
        boolean overwrite = checkOverwrite();

        // The returned bean supplies the name, type name and type version printed below.
        IConfigBean bean = m_csu.importBean(filename, overwrite);

        System.out.println("Imported Bean ..." );
        System.out.println("    name    = " + bean.getName() );
        System.out.println("    type    = " + bean.getConfigType().getName() );
        System.out.println("    version = " + bean.getConfigType().getVersion() );
    }

    /**
     * Reads the file root from slot 0 and an optional override word from slot 1.
     * repairDanglingBeanReferences runs only if importBeanPath returned without throwing.
     */
    public static void importBeans() throws Exception
    {
    	checkConnected();

        String fileRoot = m_arguments[0];
        checkFileRoot(fileRoot);
        boolean overwrite = checkOverwrite();

        m_csu.importBeanPath(fileRoot, overwrite);
        System.out.println("Checking and fixing any broken bean references...");
        m_csu.repairDanglingBeanReferences();

        System.out.println("Imported Beans...");
        System.out.println("    file root = " + fileRoot );
    }

	/**
	 * Reads slot 1, which matches commands whose override flag is the second argument, such as
	 * import-bean and import-beans. import-type reads its own flag from slot 2.
	 */
	private static boolean checkOverwrite() 
	{
		boolean overwrite = false;        
        if ( m_arguments[1] != null && m_arguments[1].equalsIgnoreCase(OVERRIDE) )
        {
            overwrite = true;
        }

		return overwrite;
	}

    /**
     * Reads the bean name from slot 0, checked together with the connection, and the target file
     * from slot 1.
     */
    public static void exportBean() throws Exception
    {
        String beanName = checkConnectedAndGetBeanName();
        String filename = m_arguments[1];
        checkFileName(filename);

        m_csu.exportBean(beanName, filename);
        System.out.println("Exported Bean ..." );
        System.out.println("    bean name = " + beanName );
        System.out.println("    filename  = " + filename );
    }

    /**
     * Both the bean path in slot 0 and the file root in slot 1 are required. A null or empty value
     * in either throws before the server is called.
     */
    public static void exportBeans() throws Exception
    {
    	checkConnected();

        String beanPath = m_arguments[0];
        if ( beanPath == null || beanPath.length() == 0 )
        {
            throw new Exception("Bean path is not specified");
        }
        String fileRoot = m_arguments[1];
        checkFileRoot(fileRoot);

        m_csu.exportBeanPath(beanPath, fileRoot);

        System.out.println("Exported Beans..." );
        System.out.println("    bean path = " + beanPath );
        System.out.println("    file root = " + fileRoot );
    }

	/**
	 * Shared by import-beans and export-beans. Null and empty both count as missing.
	 */
	private static void checkFileRoot(String fileRoot) throws Exception 
	{
		if ( fileRoot == null || fileRoot.length() == 0 )
        {
            throw new Exception("File root is not specified");
        }
	}

    public static void deleteBean() throws Exception
    {
        String beanName = checkConnectedAndGetBeanName();

        m_csu.deleteBean(beanName);

        System.out.println("Deleted Bean ..." );
        System.out.println("    name = " + beanName );
    }

    /**
     * Combines the connection check with reading the required bean name from slot 0. Used by
     * export-bean and delete-bean.
     */
    private static String checkConnectedAndGetBeanName() throws Exception
    {
    	checkConnected();

        String beanName = m_arguments[0];
        if ( beanName == null || beanName.length() == 0 )
        {
            throw new Exception("Bean name is not specified");
        }
        return beanName;
    }

    /**
     * Reads the root path of the beans to delete from slot 0. It must be non-empty.
     */
    public static void deleteBeans() throws Exception
    {
    	checkConnected();

        String beanRoot = m_arguments[0];
        if ( beanRoot == null || beanRoot.length() == 0 )
        {
            throw new Exception("Bean root is not specified");
        }

        m_csu.deleteBeanPath(beanRoot);

        System.out.println("Deleted Beans..." );
        System.out.println("    bean root = " + beanRoot );
    }

    /**
     * Reads the document URL from slot 0, the namespace from slot 1 and an optional override word
     * from slot 2. The server can return several types, and each is printed with its version.
     */
    public static void importType() throws Exception
    {
    	checkConnected();

        String documentURL = m_arguments[0];
        String namespaceURI = m_arguments[1];
        validateDocumentAndNamespaceURI(documentURL, namespaceURI);

        boolean overwrite = false;
        if ( m_arguments[2] != null && m_arguments[2].equalsIgnoreCase(OVERRIDE) )
        {
            overwrite = true;
        }

        IConfigType[] types = m_csu.importType(documentURL, namespaceURI, overwrite);

        System.out.println("Imported Type ..." );

        for (int i=0; i<types.length; i++)
        {
            System.out.println("    type = " + types[i].getName() + " version = " + types[i].getVersion() );
        }
    }

    /**
     * All three slots are required and checked before the call. Nothing is printed on success.
     */
    public static void importTypeProperties() throws Exception
    {
    	checkConnected();

        String documentURL = m_arguments[0];
        String namespaceURI = m_arguments[1];
        String path = m_arguments[2];

        validateDocumentAndNamespaceURI(documentURL, namespaceURI);
        checkPath(path);


        m_csu.importTypeProperties(documentURL, namespaceURI, path);
    }

	/**
	 * Checks the document URL first, so when both values are missing only the URL error is
	 * reported.
	 */
	private static void validateDocumentAndNamespaceURI(String documentURL,
			String namespaceURI) throws Exception 
	{
		checkDocumentUrl(documentURL);
        if ( namespaceURI == null || namespaceURI.length() == 0 )
        {
            throw new Exception("Namespace URI is not specified");
        }
	}

    /**
     * Reads the document URL from slot 0. The returned type's name and version are echoed.
     */
    public static void importInitialValues() throws Exception
    {
    	checkConnected();

        String documentURL = m_arguments[0];
        checkDocumentUrl(documentURL);

        IConfigType type = m_csu.importInitialValues(documentURL);

        System.out.println("Imported initial values for '" + type.getName() + "', v" + type.getVersion() );
    }

	private static void checkDocumentUrl(String documentURL) throws Exception 
	{
		if ( documentURL == null || documentURL.length() == 0 )
        {
            throw new Exception("Document URL is not specified");
        }
	}

    /**
     * A missing or empty path lists the root "/".
     */
    public static void list() throws Exception
    {
    	checkConnected();

        String path = m_arguments[0];
        if ( path == null || path.length() == 0 )
        {
            path = "/";
        }
        String[] ret = m_csu.listConfigElements(path);
        System.out.println("Listing for path " + path + " ..." );
        for ( int i=0; i<ret.length; i++ )
        {
            System.out.println("    " + ret[i] );
        }
    }

    /**
     * Both the type name in slot 0 and its version in slot 1 must be non-empty.
     */
    public static void deleteType() throws Exception
    {
    	checkConnected();

        String name = m_arguments[0];
        String version = m_arguments[1];
        checkName(name);
        if ( version == null || version.length() == 0 )
        {
            throw new Exception("Version is not specified");
        }

        m_csu.deleteType(name, version);

        System.out.println("Deleted Type ..." );
        System.out.println("    type    = " + name );
        System.out.println("    version = " + version );
    }

    /**
     * Reads a required path from slot 0 and a required output location from slot 1.
     */
    public static void dumpDS() throws Exception
    {
        String path = getPathAndCheckConnectedAndPath();
        String output = m_arguments[1];

        if ( output == null || output.length() == 0 )
        {
            throw new Exception("Output location is not specified");
        }

        m_csu.dumpDirectoryService(path, output);
        System.out.println("Dump DS complete..." );
        System.out.println("    path   = " + path );
        System.out.println("    output = " + output );
    }

    /**
     * Reads the required seed file from slot 0.
     */
    public static void seedDS() throws Exception
    {
    	checkConnected();

        String file = m_arguments[0];

        if ( file == null || file.length() == 0 )
        {
            throw new Exception("File is not specified");
        }

        m_csu.seedDirectoryService(file);
        System.out.println("Seed DS complete..." );
        System.out.println("    file = " + file );
    }

    /**
     * Reads the required workspace path from slot 0 and passes it to the server unchanged.
     */
    public static void setWorkspace() throws Exception
    {
        String path = getPathAndCheckConnectedAndPath();
        m_csu.setDSHandlerWorkspace(path);
        System.out.println("Workspace location set to: " + path);
    }

    public static void deletePlugin() throws Exception
    {
    	checkConnected();

        String name = m_arguments[0];
        checkName(name);

        m_csu.deletePlugin(name);
    }

	/**
	 * A null or empty name throws. Used by delete-type and deletePlugin.
	 */
	private static void checkName(String name) throws Exception 
	{
		if ( name == null || name.length() == 0 )
        {
            throw new Exception("Name is not specified");
        }
	}

    /**
     * Reads a required path from slot 0 and a required file name from slot 1. The call always
     * passes true as its third argument.
     */
    public static void importFile() throws Exception
    {
        String path = getPathAndCheckConnectedAndPath();
        String filename = m_arguments[1];
        checkFileName(filename);

        m_csu.importFile(path, filename, true);
        System.out.println("Import file complete..." );
        System.out.println("    path     = " + path );
        System.out.println("    filename = " + filename );
    }

	private static void checkFileName(String filename) throws Exception 
	{
		if ( filename == null || filename.length() == 0 )
        {
            throw new Exception("Filename is not specified");
        }
	}

    /**
     * Neither path is checked here, so null or empty values are passed to the server unchanged.
     */
    public static void renameFolder() throws Exception
    {
        checkConnected();

        String oldPath = m_arguments[0];

        String newPath = m_arguments[1];

        m_csu.renameFolder(oldPath, newPath);
        System.out.println("Rename-folder complete..." );
        System.out.println("    Old path     = " + oldPath );
        System.out.println("    New  path = " + newPath );
    }
        
	/**
	 * Reads the DS path from slot 0, a list file or the phrase all-containers from slot 1, and an
	 * optional exclude word from slot 2. For example, copy-ds-files-to-container-caches /lib
	 * all-containers exclude sends allContainers true, excludeContainers true and an empty list
	 * file name.
	 */
	public static void copyDSFilesToContainerCaches() throws Exception
	{
		checkConnected();

		String dsPath = m_arguments[0];
		String allContainersOrListFile = m_arguments[1];
		String exclude = m_arguments[2];
		if ( dsPath == null || dsPath.length() == 0 )
		{
			throw new Exception("Directory Service path was not specified");
		}
		
		boolean allContainers = validateAndCheckIsAllContainers(allContainersOrListFile);
        
        boolean excludeContainers = retrieveExcludeContainers(exclude);

        m_csu.copyDSFilesToContainerCaches(dsPath, allContainers, excludeContainers, (allContainers ? "" : allContainersOrListFile));
        
        System.out.println("Copy ds files to container caches complete..." );
        System.out.println("    Directory Service path     = " + dsPath );
        printContainers(allContainers, allContainersOrListFile, excludeContainers);
    }
        
	/**
	 * Takes its arguments in the same slots as copy-ds-files-to-container-caches, with the new
	 * search path in slot 0.
	 */
	public static void modifyArchivesSearchPath() throws Exception
    {
    	checkConnected();

        String newSearchPath = m_arguments[0];
        String allContainersOrListFile =  m_arguments[1];
        String exclude = m_arguments[2];
        if ( newSearchPath == null || newSearchPath.length() == 0 )
        {
            throw new Exception("A new search path was not specified");
        }
        
        boolean allContainers = validateAndCheckIsAllContainers(allContainersOrListFile);
        
        boolean excludeContainers = retrieveExcludeContainers(exclude);

        m_csu.modifyArchivesSearchPath(newSearchPath, allContainers, excludeContainers, (allContainers ? "" : allContainersOrListFile));
        
        System.out.println("Archives search path modification complete..." );
        System.out.println("    New search path     = " + newSearchPath );
        printContainers(allContainers, allContainersOrListFile, excludeContainers);
    }

    /**
     * A missing value throws. Otherwise only all-containers, in any case, returns true, and any
     * other text is treated as a list file name.
     */
    private static boolean validateAndCheckIsAllContainers(
			String allContainersOrListFile) throws Exception 
	{
    	if ( allContainersOrListFile == null || allContainersOrListFile.length() == 0 )
        {
            throw new Exception("A container list file or the 'all-containers' phrase were not specified");
        }
		return allContainersOrListFile.equalsIgnoreCase("all-containers");
	}

	/**
	 * Only the word exclude, in any case, returns true. A missing value or any other text returns
	 * false.
	 */
	private static boolean retrieveExcludeContainers(String exclude) 
	{
        boolean excludeContainers = false;
        if ( exclude != null && exclude.equalsIgnoreCase("exclude") )
        {
        	excludeContainers = true;
        }
		return excludeContainers;
	}

    /**
     * The list file line is printed only when a file was named instead of all-containers.
     */
    private static void printContainers(boolean allContainers,
			String allContainersOrListFile, boolean excludeContainers) 
	{
		System.out.println("    All the containers     = " + allContainers );
        System.out.println("    Exclude containers     = " + excludeContainers );
        if ( !allContainers )
        {
        	System.out.println("    Containers list file     = " + allContainersOrListFile );
        }
	}
        
    /**
     * Like rename-folder, neither path is checked before the server call.
     */
    public static void renameFile() throws Exception
    {
        checkConnected();

        String oldPath = m_arguments[0];

        String newPath = m_arguments[1];

        m_csu.renameFile(oldPath, newPath);
        System.out.println("Rename-file complete..." );
        System.out.println("    Old path     = " + oldPath );
        System.out.println("    New  path = " + newPath );
    }


    /**
     * Reads the required folder path from slot 0.
     */
    public static void createFolder() throws Exception
    {
        checkConnected();

        String folderPath = m_arguments[0];
        if ( folderPath == null || folderPath.length() == 0 )
        {
            throw new Exception("Folder path is not specified");
        }

        m_csu.createFolder(folderPath);
        System.out.println("Folder creation complete..." );
        System.out.println("    Folder path     = " + folderPath );
    }

    /**
     * Reads a required path from slot 0 through the shared helper and passes it to the server.
     */
    public static void deleteFiles() throws Exception
    {
        String path = getPathAndCheckConnectedAndPath();
        m_csu.deleteFiles(path);
        System.out.println("Files deletion complete..." );
        System.out.println("    Path     = " + path );
    }

	/**
	 * Serves commands whose slot 0 is a required path: dump-ds, set-workspace, import-file and
	 * delete-files.
	 */
	private static String getPathAndCheckConnectedAndPath() throws Exception 
	{
		checkConnected();

        String path = m_arguments[0];

        checkPath(path);

		return path;
	}

	private static void checkPath(String path) throws Exception 
	{
		if ( path == null || path.length() == 0 )
        {
            throw new Exception("Path is not specified");
        }
	}

    /**
     * Reads the source path from slot 0 and the destination from slot 1. Each is checked
     * separately, so the error names the missing one.
     */
    public static void copyFiles() throws Exception
    {
    	checkConnected();

        String fromPath = m_arguments[0];
        if ( fromPath == null || fromPath.length() == 0 )
        {
            throw new Exception("Source path is not specified");
        }
        String toPath = m_arguments[1];
        if ( toPath == null || toPath.length() == 0 )
        {
            throw new Exception("Destination path is not specified");
        }

        m_csu.copyFiles(fromPath, toPath);
        System.out.println("Files copy complete..." );
        System.out.println("    Source path     = " + fromPath );
        System.out.println("    Destination path = " + toPath );
    }

    /**
     * Reads a file-system source path from slot 0 and a directory service destination from slot 1.
     * Both are required.
     */
    public static void importFiles() throws Exception
    {
    	checkConnected();

        String fromFSPath = m_arguments[0];
        if ( fromFSPath == null || fromFSPath.length() == 0 )
        {
            throw new Exception("File system source path is not specified");
        }
        String toDSPath = m_arguments[1];
        if ( toDSPath == null || toDSPath.length() == 0 )
        {
            throw new Exception("Directory Service destination path is not specified");
        }

        m_csu.importFiles(fromFSPath, toDSPath);
        System.out.println("Files import complete..." );
        System.out.println("    File System Source path     = " + fromFSPath );
        System.out.println("    Directory Service destination path = " + toDSPath );
    }

    /**
     * Prompt the prompt word.
     */
    private static void prompt()
    {
        System.out.print(PROMPT_WORD);
        // The flush is needed because print writes no line break, so the prompt would otherwise
        // sit in the buffer.
        System.out.flush();
    }

    /**
     * Help command.
     */
    public static void help()
    {
        // The usage text is fixed. It is not built from the command table.
        System.out.println("ConfigAdmin ("+Version.getVersionText()+")");
        System.out.println("Available commands:");
        System.out.println("Connect/disconnect commands:");
        System.out.println("  connect <url> [username] [password] [domain] [request-timeout-seconds]");
        System.out.println("  disconnect");
        System.out.println("");

        System.out.println("Configuration commands:");
        System.out.println("  list <path>");
        System.out.println("  import-bean  <filename> [override]");
        System.out.println("  import-beans <fileRoot> [override]");
        System.out.println("  export-bean  <beanName> <filename>");
        System.out.println("  export-beans <beanPath> <fileRoot>");
        System.out.println("  delete-bean  <beanName>");
        System.out.println("  delete-beans <beanPath>");
        System.out.println("  import-type <filename> <namespaceURI> [override]");
        System.out.println("  import-type-properties <schema-filename> <namespaceURI> <path>");
        System.out.println("  import-ivalues <path>");
        System.out.println("  delete-type <typeName> <typeVersion>");

        System.out.println("  dump-ds <path> <filename>");
        System.out.println("  seed-ds <filename>");
        System.out.println("  set-workspace <path>");
        System.out.println("");

        System.out.println("Centralized Install and file manipulation commands:");
        System.out.println("  import-files <fromFSPath> <toDSPath>");
        System.out.println("  copy-files <fromDSPath> <toDSPath>");
        System.out.println("  create-folder <folderPath>");
        System.out.println("  delete-files <dsPath>");
        System.out.println("  rename-folder <oldPath> <newPath>");
        System.out.println("  rename-file <oldPath> <newPath>");

        System.out.println("");
        System.out.println("  copy-ds-files-to-container-caches <ds-path> <container-list-file>|all-containers [exclude]");
        System.out.println("  modify-archive-search-path <new-path> <container-list-file>|all-containers [exclude]");
        System.out.println("  Note: If the 'exclude' phrase is specified then the list of containers is used as an exclusion list");
        System.out.println("  Note: Each line of the container-list-file should contain a single container path");
        
        System.out.println("");
        
        System.out.println("Misc commands:");
        System.out.println("  debug <ON | OFF>");
        System.out.println("  echo  <ON | OFF>");
        System.out.println("  help");
        System.out.println("  exit | bye");
        System.out.println("");

        System.out.println("Deprecated commands:");
        System.out.println("  import-file <dsPath> <fsPath>");

        System.out.println();
        System.out.println("NOTE:");
        System.out.println("To use the import-type command ensure that the current working" );
        System.out.println("directory is the schema root directory (e.g. <sonic install>/schema)");
    }

    /**
     * Echo command.
     */
    public static void echo()
    {
        // The ON/OFF argument is not read. Each call flips the setting, so echo OFF while echo is
        // already off turns it on.
        m_echo = ! m_echo;
        System.out.println(m_echo ? "echo ON" : "echo OFF" );
    }

    /**
     * Debug command.
     */
    public static void debug()
    {
        // Like echo, this flips the setting whatever argument follows.
        m_debug = ! m_debug;
        System.out.println(m_debug ? "debug ON" : "debug OFF" );
    }

    /**
     * Entry point.
     */
    public static void main(String[] argv)
    {
        ConfigCommandLine command = new ConfigCommandLine();

        // Arguments are scanned from last to first. Each one starting with -s makes the argument
        // after it the script path.
        int argc = argv.length;

        // if arguments are found, read arguments from each argument file
        while(argc-- > 0)
        {
            // if "-s" is found, read commands from the file that follows it
            if(argv[argc].startsWith("-s"))
            {
                try
                {
                    // A missing file, or a -s with nothing after it, throws here; the error is
                    // printed and scanning goes on. Once a script opens, its end calls exit, so
                    // any earlier -s options and the interactive prompt are not reached.
                    command.getCommand(new BufferedReader(new InputStreamReader(
                                           new FileInputStream(argv[argc + 1]))));
                }
                catch(Exception e)
                {
                    e.printStackTrace(System.err);
                }
            }
        }
        
        // Reached only when no script was read to its end.
        command.getCommand();
    }

    private static void printExceptionInfo(Throwable e)
    {
        // The writer is flushed but never closed, because closing it would also close System.err.
        PrintWriter pw = new PrintWriter(System.err);

        printExceptionInfo(e, pw, false);
    }

    /**
     * Prints one exception and its stack frames in the style of printStackTrace, with "Caused by:
     * " for nested ones. It then recurses into at most one nested exception. Proxy wrappers are
     * first replaced by the exception they carry, so the wrapper's own frames are not printed.
     */
    private static void printExceptionInfo(Throwable e, PrintWriter pw, boolean isCause)
    {
        if (e instanceof MFProxyException && ((MFProxyException)e).getActualException() != null)
        {
        	e = ((MFProxyException)e).getActualException();
        }
        else if (e instanceof MFProxyRuntimeException && ((MFProxyRuntimeException)e).getActualException() != null)
        {
        	e = ((MFProxyRuntimeException)e).getActualException();
        }
        else if (e instanceof ProxyRuntimeException && ((ProxyRuntimeException)e).getTargetException() != null)
        {
        	e = ((ProxyRuntimeException)e).getTargetException();
        }

        synchronized(pw)
        {
            if (isCause)
            	pw.print("Caused by: ");
            pw.println(e);
            StackTraceElement[] trace = e.getStackTrace();
            for(int i=0;i<trace.length;i++)
            {
                pw.println("\tat "+trace[i]);
            }
            // Flushing after each exception pushes its lines to System.err before any nested one
            // is printed.
            pw.flush();
       }

       // Only the first matching branch recurses, so an exception that fits several types follows
       // only the earliest. The MF types and ConfigServiceException use their linked or actual
       // exception, the management and reflection wrappers use their target, and anything else
       // falls back to getCause.
       if (e instanceof ConfigServiceException &&
    		   ((ConfigServiceException)e).getLinkedException() != null)
       {
    	   printExceptionInfo(((ConfigServiceException)e).getLinkedException(), pw, true);    	   
       }
       else if (e instanceof MFProxyException && ((MFProxyException)e).getActualException() != null)
       {
    	   printExceptionInfo(((MFProxyException)e).getActualException(), pw, true);
       }
       else if (e instanceof MFException && ((MFException)e).getLinkedException() != null)
       {
           printExceptionInfo(((MFException)e).getLinkedException(), pw, true);
       }
       else if (e instanceof MFRuntimeException && ((MFRuntimeException)e).getLinkedException() != null)
       {
           printExceptionInfo(((MFRuntimeException)e).getLinkedException(), pw, true);
       }
       else if (e instanceof ReflectionException)
       {
    	   printExceptionInfo(((ReflectionException)e).getTargetException(), pw, true);
       }
       else if (e instanceof MBeanException)
       {
    	   printExceptionInfo(((MBeanException)e).getTargetException(), pw, true);
       }
       else if (e instanceof InvocationTargetException)
       {
    	   printExceptionInfo(((InvocationTargetException)e).getTargetException(), pw, true);
       }
       else if (e instanceof RuntimeOperationsException)
       {
    	   printExceptionInfo(((RuntimeOperationsException)e).getTargetException(), pw, true);
       }
       else if (e instanceof RuntimeMBeanException)
       {
    	   printExceptionInfo(((RuntimeMBeanException)e).getTargetException(), pw, true);
       }
       else if (e instanceof RuntimeErrorException)
       {
    	   // RuntimeErrorException carries an Error, reached through getTargetError rather than
    	   // getTargetException.
    	   printExceptionInfo(((RuntimeErrorException)e).getTargetError(), pw, true);
       }
       else if (e.getCause() != null)
       {
    	   printExceptionInfo(e.getCause(), pw, true);
       }
    }

}
