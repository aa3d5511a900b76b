/*
 * Finds the running application's name and version in a JAR or directory manifest, reads the
 * matching application, deployment and instance rows from a configuration database, and fills a
 * caller's map with configuration items. One lazily built instance keeps the repository and each
 * row it finds in fields, and the methods that fill those fields are synchronized on that
 * instance, so each cache is filled at most once per successful lookup. Calls chain downward:
 * getInstance needs getDeployment, which needs getApplication, which binds the manifest name and
 * version. Each of them borrows a connection from the repository built by getRepository and gives
 * it back in a finally block. loadConfigItemsMap takes the deployment, instance and repository
 * from its caller and reads deployment-level items before instance-level ones, so instance items
 * win when names are equal.
 */
package com.dalmeto.management.config.cache;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.definition.ConfigDefinitionSchema;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryFactory;
import com.dalmeto.management.config.repository.RepositoryFactoryManager;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.config.repository.database.ApplicationImpl;
import com.dalmeto.management.config.repository.database.ConfigItemImpl;
import com.dalmeto.management.config.repository.database.ConfigUtils;
import com.dalmeto.management.config.repository.database.DeploymentImpl;
import com.dalmeto.management.config.repository.database.InstanceImpl;
import com.dalmeto.management.config.repository.database.RepositoryImpl;
import com.dalmeto.management.util.ManagementUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * 
 * Provide public methods helps to get application,deployment,instance and
 * compelete configuration map
 * 
 * 
 */

public class CachingLoaderHelperImpl implements CachingLoaderHelper {
    public static final String copyright =
    	"Licensed Materials -- Property of Example Corp\n"
    		+ "(c) Copyright Example Corp. 2007, 2011\n"
    		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
	  // Caching loader helper singleton instance
    private  static volatile CachingLoaderHelperImpl currentInstance = null;
    private final static IDWLLogger logger = DWLLoggerManager.getLogger(CachingLoaderHelperImpl.class);

    private final static String ERROR_INCOMPLETE_MANIFEST = "Error_Configuration_InCompleteManifest";
    private final static String ERROR_GET_URL_FAILED = "Error_Configuration_GetURLFailed";

    
    /**
     * Built on the first getRepository call and reused for the life of the singleton; every
     * database method casts it to RepositoryImpl.
     */
    private Repository repository = null;

    /**
     * Filled by readManifestFile from the Application-Name main attribute; while it stays null,
     * each getApplicationName call reads the manifest again.
     */
    private String applicationName = null;
    private String applicationVersion = null;
    
    /**
     * Stays null until a query finds a matching row; once set, the getter returns it without
     * touching the database, but if no row matches, the next call queries again.
     */
    private ApplicationImpl application = null;
    /**
     * Same caching rule as application, keyed on the application id and DEPLOYMENT_NAME.
     */
    private DeploymentImpl deployment = null;
    /**
     * Same caching rule, keyed on the deployment id and INSTANCE_NAME; never set while
     * INSTANCE_NAME is blank.
     */
    private InstanceImpl instance = null;

    /**
     * Parameter 1 is the application name and parameter 2 the version, both taken from the
     * manifest by getApplication.
     */
    private final static String SQL_APPLICATION = "SELECT APPLICATION_ID,NAME,VERSION,CONFIG_SCHEMA,LAST_UPDATE_DT,LAST_UPDATE_USER,CONFIG_XML FROM APPSOFTWARE WHERE NAME = ? AND VERSION = ?";
    /**
     * Parameter 1 is the application id from getApplication, parameter 2 the configured deployment
     * name.
     */
    private final static String SQL_DEPLOYMENT = "SELECT APPLICATION_ID,DEPLOYMENT_ID,NAME,LAST_UPDATE_DT,LAST_UPDATE_USER FROM APPDEPLOYMENT WHERE APPLICATION_ID = ? AND NAME = ?";
    /**
     * Parameter 1 is the deployment id from getDeployment, parameter 2 the configured instance
     * name.
     */
    private final static String SQL_INSTANCE = "SELECT DEPLOYMENT_ID,INSTANCE_ID,NAME,LAST_UPDATE_DT,LAST_UPDATE_USER FROM APPINSTANCE WHERE DEPLOYMENT_ID=? AND NAME =?";
    /**
   	 * Constant used to get all the miscellaneous attributes of a row
   	 * in the CONFIGELEMENT table for a deployment
   	 */
   	private final  static String SQL_GET_ALL_ITEMS =
   		"SELECT DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER FROM CONFIGELEMENT WHERE DEPLOYMENT_ID=? "
   		+ "AND INSTANCE_ID IS NULL";
   	
   	/**
   	 * Constant used to get all items by instance
   	 */
   	private final  static String SQL_GET_ALL_ITEMS_BY_INSTANCE =
   		"SELECT DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER FROM CONFIGELEMENT WHERE DEPLOYMENT_ID=? "
   		+ "AND INSTANCE_ID=?";
   	
   	/**
   	 * Constant used to get all the miscellaneous attributes of a row
   	 * in the CONFIGELEMENT table: for DYNAMIC CONFIG ITEMS
   	 */
   	private final  static String SQL_GET_ALL_DYNAMIC_ITEMS =
   		"SELECT DEPLOYMENT_ID,ELEMENT_ID,NAME,VALUE,VALUE_DEFAULT,INSTANCE_ID,LAST_UPDATE_DT,LAST_UPDATE_USER FROM CONFIGELEMENT WHERE ELEMENT_ID=?";
   	
    /**
     * Package-private access point to the singleton; nothing outside the package can build or
     * fetch one this way.
     */
    static CachingLoaderHelperImpl getCachingLoader() {
        // Double-checked locking: the first test skips the lock once the object exists, and the
        // second test inside the lock stops two racing threads from each building one; the
        // volatile field makes a thread that sees a non-null value also see a fully built object.
        if (null == currentInstance) {
        	synchronized(CachingLoaderHelperImpl.class) {
        		if (null == currentInstance)
        			currentInstance = new CachingLoaderHelperImpl();
        	}
        }
        return currentInstance;
    }
    /**
     * avoid instantation from outside
     */
    private CachingLoaderHelperImpl(){

    }
    /**
     * get repository helper through factory
     * 
     * @throws ConfigurationRepositoryException
     * @return Repository helper
     */
	public  synchronized  Repository getRepository() throws ConfigurationRepositoryException {
        // The null test runs under the method's lock, so concurrent first calls build the
        // repository only once.
        if (null == repository) {
             try {
            	 		getRepositoryInst();
                } catch (Exception e) {
                    logger.error(e);
                    // Any failure, including the ManagementException for a malformed URI, reaches
                    // callers as a ConfigurationRepositoryException.
                    throw new ConfigurationRepositoryException(e);
                }
        }
        return repository;
    }	
    /**
     * Parses the REPOSITORY_URI constant, asks RepositoryFactoryManager for the factory that
     * handles that URI and has it build the repository; the field is assigned only if every step
     * succeeds, so a failed attempt is retried on the next getRepository call.
     */
    private void getRepositoryInst() throws Exception  {

    	    String uriString = ConfigurationClientConstants.REPOSITORY_URI;
    	    URI repositoryURI;
			try {
				repositoryURI = new URI(uriString);

			} catch (URISyntaxException e) {
				logger.error(e);
				
				if (logger.isFinerEnabled())	{
					logger.finer("RETURN " + TopologySessionCacheLoader.class.getName() + " ApplicationMDMCacheLoader");
				}
				
				// A malformed URI ends the build here, before any factory is looked up.
				throw new ManagementException(e);
			}

    		RepositoryFactory repositoryFactory = RepositoryFactoryManager
    				.getRepositoryFactory(repositoryURI);
    		// The second argument is passed as null.
    		repository = repositoryFactory.getRepository(repositoryURI, null);
    	
    
    }// end of getRepositoryInst
	/**
	 * Works out where the manifest lives and reads the two main attributes into applicationName
	 * and applicationVersion. With no configured location it finds a caller class on the current
	 * stack, asks the context class loader for that class file's URL and cuts the URL back to its
	 * jar or directory root. Any failure is logged and rethrown as an unchecked RuntimeException.
	 */
	private void readManifestFile()  {
        if (logger.isFinerEnabled()) {
            logger.finer("ENTER " + TopologySessionCacheLoader.class.getName() + " static");
        }
		try {

			String path = null;
			int idx = 0;
			// Records that the path came from configuration, which later stops "/META-INF/" from
			// being added in the directory case.
			boolean manifestLocationSpecified = false;
			
			// If the Application Manifest Locate is not specified in the properties file
			if  	(ConfigurationClientConstants.APPLICATION_MANIFEST_LOCATION == null ||
					ConfigurationClientConstants.APPLICATION_MANIFEST_LOCATION.length() <= 0 		)	{
			   	// Verify that we can get a classloader
	            	StackTraceElement[] stackTrace = (new Exception()).getStackTrace();
	            	// The stack comes from a fresh exception, so frame 0 is this method itself;
	            	// both searches below start at frame 1 to look only at callers.
	            	ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
	
	            // Find the *first* 'application code' class in the stack trace...
	            // Look for '.mdm.' as that indicates application code, if we can't find that, look for .dwl., the OOB code
	            if (logger.isFineEnabled()) {
	                logger.fine("Looking up the call stack for an application class...");
	            }
	            
	            // Takes the nearest caller whose class name contains ".mdm." past its first
	            // character (indexOf must be greater than 0); on a match, break leaves idx at that
	            // frame, otherwise idx ends equal to stackTrace.length.
	            for (idx = 1; idx < stackTrace.length; idx++) {
	                if (stackTrace[idx].getClassName().indexOf(".mdm.") > 0) {
	                    if (logger.isFineEnabled()) {
	                        logger.fine("Found: {0] " + stackTrace[idx].getClassName());
	                    }
	                    break;
	                }
	                if (logger.isFineEnabled()) {
	                    logger.fine("Skipping: {0] " + stackTrace[idx].getClassName());
	                }
	            }
	            // Runs only when no ".mdm." frame was found, and repeats the same search for
	            // ".dwl.".
	            if (idx >= stackTrace.length) {
	                for (idx = 1; idx < stackTrace.length; idx++) {
	                    if (stackTrace[idx].getClassName().indexOf(".dwl.") > 0) {
	                        if (logger.isFineEnabled()) {
	                            logger.fine("Found: {0] " + stackTrace[idx].getClassName());
	                        }
	                        break;
	                    }
	                    if (logger.isFineEnabled()) {
	                        logger.fine("Skipping: {0] " + stackTrace[idx].getClassName());
	                    }
	                }
	            }
	            // In cases that got us here, we should *never* have idx >= stackTrace.length
	            // However, there are times when we *do* get here without finding a class which is why
	            // we *must* check for idx >= stackTrace.length
	            if (idx >= stackTrace.length) {
	                // With no match in either pass, frame 0, this class's own frame, is used, so
	                // the manifest is looked up next to this class.
	                idx = 0;
	            }
	
	    		// For a class named a.b.mdm.Foo this gives "/a/b/mdm/Foo", and the resource asked
	    		// for is "/a/b/mdm/Foo.class".
	    		String clsPath = "/" + stackTrace[idx].getClassName().replace('.', '/');
	    		if (logger.isFineEnabled()) {
	    			logger.fine("Classpath to get resource from class loader is " + clsPath + ".class");
	    		}
	    		// ClassLoader.getResource expects names without a leading slash, which is why a
	    		// null result is retried below without it.
	    		URL classURL = clsLoader.getResource(clsPath + ".class");
	    		// since the class name can get mangled in certain instances, let's get rid of the leading '/' and try
	            // one more time...
	    		if (classURL == null) {
	    			// Second attempt: the same class path without the leading '/', e.g.
	    			// "a/b/mdm/Foo".
	    			clsPath = stackTrace[idx].getClassName().replace('.', '/');
	    			if (logger.isFineEnabled()) {
	    				logger.fine("Could not get URL, new classpath to get resource from class loader is "
	    					+ clsPath + ".class");
	    			}
	    			classURL = clsLoader.getResource(clsPath + ".class");
	    		}
	    		// Both lookups failed; the exception thrown here is caught by the outer catch and
	    		// wrapped again.
	    		if (classURL == null) {
                    if (logger.isFinerEnabled()) {
                        logger.finer("RETURN " + CachingLoaderHelperImpl.class.getName() + " static");
                    }
	    			throw new RuntimeException ();
	    		}
	    		path = classURL.toExternalForm();
	            if (logger.isFineEnabled()) {
	                logger.fine("Got classURL.toExternalForm=" + path);
	            }
	    		// Keeps only the URL before the class path. Example:
	    		// "jar:file:/opt/app/lib/a.jar!/a/b/mdm/Foo.class" with clsPath "/a/b/mdm/Foo"
	    		// leaves "jar:file:/opt/app/lib/a.jar!".
	    		path = path.substring(0, path.indexOf(clsPath));
			}
			else	{
				// A configured location is used as given, but it still goes through the prefix
				// stripping and the '!' test below.
				path = ConfigurationClientConstants.APPLICATION_MANIFEST_LOCATION;
				manifestLocationSpecified = true;
			}
			// Drops everything up to and including the first "file:/", so a leading "jar:" goes
			// too: "jar:file:/opt/app/lib/a.jar!" becomes "opt/app/lib/a.jar!".
			idx = path.indexOf("file:/");
			int indwl = path.indexOf("zip:");
			if (idx >= 0) {
				path = path.substring(idx + 6); // Remove 'file:/' from the
				// start
			}
			if (indwl >= 0) {
				path = path.substring(indwl + 4); // Remove 'zip:' from the
				// start
			}
			// If we're running in a jar file then use the manifest for
			// that jar. But, if we're running in an exploded directory, we
			// read META-INF/MANIFEST.MF from it to get the name/version...
			Manifest manifest = null;
			// Selects how the manifest is read further down: through JarFile for an archive, or as
			// a plain MANIFEST.MF file.
			boolean isJarFile = false;
			// '!' separates the archive from the entry inside it in a jar URL, so its presence
			// means the code was loaded from an archive.
			int ind = path.indexOf("!");
			if (ind >= 0) {
				isJarFile = true;
				path = path.substring(0, ind); // Remove '!Class name...'
				// Adds back a leading '/' lost with "file:/", unless the path begins with a drive
				// letter; "opt/app/lib/a.jar" becomes "/opt/app/lib/a.jar", while "C:/app/a.jar"
				// is kept.
				if (path.charAt(1) != ':' && path.charAt(0) != '/') { // Neither
					// a drive letter nor a leading '/',
					// so add the leading '/'
					path = "/" + path;
				}
				// This might be an EAR file (in the War), go looking.
				idx = path.lastIndexOf('/');
				// Falls back to '\\' for paths that use backslash separators.
				if (idx < 0) {
					idx = path.lastIndexOf('\\');
				}
				// For "/opt/app/lib/a.jar" this tries "/opt/app/lib/META-INF/MANIFEST.MF", the
				// manifest of the directory holding the archive.
				if (idx >= 0) { // This is a nested jar file (in an EAR
					// file), so get manifest from base
					String earManifestPath = path.substring(0, idx) + "/META-INF/MANIFEST.MF";
					InputStream fis = null;
					try {
						fis = new FileInputStream(earManifestPath);
						// If that parent manifest opens, it is read as a plain file instead of the
						// archive's own manifest.
						isJarFile = false; // We can read it, still an
						// exploded EAR...
						path = earManifestPath;
	
					} catch (FileNotFoundException e) {
						// The parent manifest is missing, so path and isJarFile are left as they
						// were and the archive's own manifest is read.
						logger.error(e);
						
						if (logger.isFineEnabled()) {
							logger
							.info(ResourceBundleHelper
									.resolve(
											"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
											"Info_CachingLoaderHelperImpl_ReadFailedApplicationNameVersion",
											new Object[] { earManifestPath }));
						}
					} finally {
						if (fis != null) {
							// The stream only tests that the file opens; it is closed here and the
							// file is opened again further down.
							fis.close();
						}
					}
				}
			} else { // Running in an exploded directory
	
	                // A configured location names the folder that holds MANIFEST.MF directly, e.g.
	                // "/etc/app" becomes "/etc/app/MANIFEST.MF"; a derived class root gets
	                // "/META-INF/" first.
	                if (!manifestLocationSpecified)
	                	path = path + "/META-INF/";
	            // append trailing / if missing
	                if (!path.endsWith("/") && !path.endsWith("\\")) {
	                    path = path + "/";
	                }
	                
				path = path + "MANIFEST.MF";
			}
            if (logger.isFineEnabled()) {
                logger.info(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
                    "Info_CachingLoaderHelperImpl_LookingForApplicationNameVersion", new Object[] {
                        path
                    }));
            }

			// JarFile is closed in finally whether or not reading succeeds; an archive with no
			// manifest gives null, and reading its attributes then fails into the outer catch.
			if (isJarFile) {
				JarFile jar = new JarFile(new File(path));
				try {
					manifest = jar.getManifest();
				} finally {
					jar.close();
				}
			} else {
				// A missing file throws FileNotFoundException here, which the outer catch turns
				// into a RuntimeException.
				InputStream fis = new FileInputStream(path);
				try {
					manifest = new Manifest(fis);
				} finally {
					fis.close();
				}
			}
			// Manifest.getMainAttributes returns null for an absent attribute, so either field may
			// stay null, and the lazy getters will then read the manifest again.
			Attributes attrs = manifest.getMainAttributes();
			applicationName = attrs.getValue("Application-Name");
			applicationVersion = attrs.getValue("Application-Version");
			// Only report name and version when both are present and not blank
			if (applicationName != null
					&& applicationName.trim().length() != 0
					&& applicationVersion != null
					&& applicationVersion.trim().length() != 0
					&& logger.isFineEnabled()) {
					logger
					.info(ResourceBundleHelper
							.resolve(
									"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
									"Info_CachingLoaderHelperImpl_ApplicationNameFound",
									new Object[] { applicationName }));
					logger
					.info(ResourceBundleHelper
							.resolve(
									"com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
									"Info_CachingLoaderHelperImpl_ApplicationVersionFound",
									new Object[] { applicationVersion }));
			}
		} catch (Exception ex) {
			// The failure reaches getApplicationName and getApplicationVersion unchecked, and
			// getApplication's generic catch turns it into a RepositoryStoreException.
			logger.error(ex);
			if (logger.isFinerEnabled())	{
				logger.finer("RETURN " + TopologySessionCacheLoader.class.getName() + " static");
			}
			throw new RuntimeException (ex);
		}
        if (logger.isFinerEnabled()) {
            logger.finer("RETURN " + TopologySessionCacheLoader.class.getName() + " static");
        }
	}
	/**
	 * One readManifestFile call sets both fields, so once name and version are both found, neither
	 * getter reads the file again.
	 */
	public  synchronized String getApplicationName()  {
		if (applicationName ==null){
			readManifestFile();
		}
		return applicationName;

	} 
	/**
	 * If the manifest has a name but no version, every call to this getter reads the manifest
	 * again.
	 */
	public  synchronized String getApplicationVersion()  {
		if (applicationVersion ==null){
			readManifestFile();
		}
		return applicationVersion;
	
	}
	public synchronized ApplicationImpl getApplication() throws ConfigurationRepositoryException  {
		// Returns the cached row; the database is queried only while no row has been found.
		if (application !=null)
			return application;
		// 2.read configSchema from DB using application name,application
		// version
	    long id;
	    String name;
	    String version;
	    RepositoryImpl repository = null;
	    PreparedStatement preStatement = null;
	    // result set
	    String schema;
	    String updUser;
	    String mergedXml;
	    Connection con = null ;
	    ResultSet rs =  null;
	    try {
	       
	        // Java monitors are reentrant, so calling the synchronized getRepository while already
	        // holding this object's lock cannot block.
	        repository = (RepositoryImpl) getRepository();
            con = repository.getConnection();
	        preStatement = con.prepareStatement(SQL_APPLICATION);
	        // The name and version lookups may read the manifest here, while the lock is held; a
	        // null value is bound as a null parameter.
	        preStatement.setString(1, getApplicationName());
	        preStatement.setString(2, getApplicationVersion());
	         rs = preStatement.executeQuery();
	        
	        // get values
	        while (rs.next()){
	        	
	        	  id = rs.getLong("APPLICATION_ID");
	              name = rs.getString("NAME");
	              version = rs.getString("VERSION");
	              // CONFIG_SCHEMA and CONFIG_XML are read as character streams and turned into
	              // strings; a SQL NULL column gives a null string.
	              schema = getStringFromReader(rs.getCharacterStream("CONFIG_SCHEMA"));
	              updUser = rs.getString("LAST_UPDATE_USER");
	              mergedXml = getStringFromReader(rs.getCharacterStream("CONFIG_XML"));
	            
	            application = new ApplicationImpl(repository,new Long(id), name, version, schema, mergedXml,
	                                              false, updUser,false);
	            // The last-update timestamp is set after construction, straight from the same row.
	            application.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));
	        }
	    }
	    catch(RepositoryStoreException e){
            logger.error(e);
	        throw e;
	    }catch (SQLException e) {
	        logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
	        throw new RepositoryStoreException(e);
	    } catch (Exception e) {
	        logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
	        // Also catches the ConfigurationRepositoryException from getRepository and the
	        // RuntimeException from readManifestFile, so callers see a single
	        // RepositoryStoreException type.
	        throw new RepositoryStoreException(e);
	    }finally{
	        // Closes the result set and statement, then hands the connection back; repository is
	        // still null here if getRepository failed, so nothing is released.
	        ConfigUtils.clean(con,rs,preStatement);
	        if (repository != null)
	            repository.releaseConnnection(con);
	    }
		return application;
	}

	public synchronized DeploymentImpl getDeployment() throws ConfigurationRepositoryException{
		
        // Cached deployment returned without checking whether the application row has changed
        // since.
        if (deployment !=null){
        	return deployment;
        }
				
		// if application is not avilable return null
		ApplicationImpl application = getApplication();
		
		// No application row means no deployment can be looked up; the null is not cached, so a
		// later call tries again.
		if (null == application)	{
		    return null;
		}
		// 1.    get deployment name

		String deploymentName = ConfigurationClientConstants.DEPLOYMENT_NAME;
	
		
		// 2.read deployment from  DB using applicationId and deployment name
		long id;
		String name;
		
		RepositoryImpl repository = null;

		PreparedStatement preStatement = null;

		// result set
		String updUser;
		Connection con = null;
		ResultSet rs  = null;
		try {

			repository = (RepositoryImpl) getRepository();
			con = repository.getConnection();
			preStatement = con.prepareStatement(SQL_DEPLOYMENT);
			// getApplication only builds its object from a row, so its id comes from
			// APPLICATION_ID and is expected to be non-null.
			preStatement.setLong(1, application.getId().longValue());
			preStatement.setString(2, deploymentName);
			 rs = preStatement.executeQuery();

			// get values
			while (rs.next()){
							
				// As in getApplication, each matching row overwrites the field, so the last row
				// wins.
				id = rs.getLong("DEPLOYMENT_ID");
				name = rs.getString("NAME");
				updUser = rs.getString("LAST_UPDATE_USER");
				// create deployment

				deployment = new DeploymentImpl(repository, new Long(id), name,	application, false, updUser,false);
				deployment.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));
			}
			
		} catch (RepositoryStoreException e) {
            logger.error(e);
			throw e;
		} catch (SQLException e) {
            logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
			
			throw new RepositoryStoreException(e);
		} catch (Exception e) {
            logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
			throw new RepositoryStoreException(e);
		} finally {
			ConfigUtils.clean(con, rs, preStatement);
			if (repository != null)
			    repository.releaseConnnection(con);
			
		}
		return deployment;

    }
    /**
     * get instance from repository
     * 
     * @exception ConfigurationRepositoryException
     * @return instance info
     * @throws ConfigurationRepositoryException
     */
   
	public synchronized InstanceImpl getInstance() throws ConfigurationRepositoryException {

		
		// A cached instance is returned first, so a change to INSTANCE_NAME after the first hit
		// has no effect.
		if (instance != null){
			return instance;
		}

				DeploymentImpl deployment = getDeployment();
				
				// No deployment means no instance; getDeployment has already tried the application
				// lookup as well.
				if (null == deployment)	{
					return null;
				}
				// 1.    get instance name
				String instanceName = ConfigurationClientConstants.INSTANCE_NAME;
	
				// 2 if instance not empty
				if (instanceName == null || instanceName.equals("")) {
				
					// Returns the still-null field, so a blank INSTANCE_NAME gives null without a
					// query, and every later call checks again.
					return instance;
				}

				// 3.read instance from repository using deployment id and
				// instance name
				long id;
				String name;
				
				RepositoryImpl repository = null;

				PreparedStatement preStatement = null;

				// result values
				String updUser;
				Connection con = null;
				ResultSet rs  = null;
				try {
					repository = (RepositoryImpl) getRepository();
					con = repository.getConnection();
					preStatement = con.prepareStatement(SQL_INSTANCE);
					// Instances are looked up by name only inside the cached deployment.
					preStatement.setLong(1, deployment.getId().longValue());
					preStatement.setString(2, instanceName);
					 rs = preStatement.executeQuery();
					while (rs.next()){
						
						id = rs.getLong("INSTANCE_ID");
						name = rs.getString("NAME");
						updUser = rs.getString("LAST_UPDATE_USER");
						// create instance
						instance = new InstanceImpl(repository,	new Long(id), name, deployment, false, updUser,false);
						instance.setLastUpdateDate(rs.getTimestamp("LAST_UPDATE_DT"));
						}
					
				} catch (RepositoryStoreException e) {
		            logger.error(e);
					throw e;
				} catch (SQLException e) {
		            logger.error(e);
		            if(logger.isErrorEnabled()) {
		                logger.error(e.toString());
		            }
					
					throw new RepositoryStoreException(e);
				} catch (Exception e) {
		            logger.error(e);
		            if(logger.isErrorEnabled()) {
		                logger.error(e.toString());
		            }
					throw new RepositoryStoreException(e);
				} finally {
					ConfigUtils.clean(con, rs, preStatement);
					if (repository != null)
					    repository.releaseConnnection(con);
					
				}
				// Null when no row matched the instance name.
				return instance;

		}

    /**
     * Reads the reader to the end in chunks of up to 1024 characters and joins them; despite its
     * name, bytes holds a character count, and read returning -1 ends the loop. A null reader (SQL
     * NULL column) gives null, and an empty column gives "".
     */
    private String getStringFromReader(Reader reader) throws ConfigurationRepositoryException{
        if (reader == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader br = new BufferedReader(reader);
            char[] buffer = new char[1024];
            int bytes = -1;
            bytes = br.read(buffer);
            while (bytes > -1) {
                sb.append(buffer, 0, bytes);
                bytes = br.read(buffer);
            }

        }
        catch (IOException e) {
            logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.getLocalizedMessage());
            }
            // A read failure is wrapped so it reaches callers through the repository exception
            // types that getApplication handles.
            throw new ConfigurationRepositoryException(e);
        }
        return sb.toString();
    }
	/**
	 * loadConfigItemsMap method to retreive all items by deployment in the database to map items
	 * passed in the method.
	 * 
	 * 
	 * @param DeploymentImpl deployment 
	 * @throws ConfigurationRepositoryException - RepositoryStoreException
	 */
	
	public synchronized void loadConfigItemsMap(HashMap oMap, DeploymentImpl deployment, InstanceImpl instance,
			RepositoryImpl repository) throws Exception {
		
        // Each phase uses its own connection and result set, and they are set back to null once
        // released so the finally block releases only what a failure left open.
        ResultSet rsByDeploy = null;
        ResultSet rsByInstance = null;
        
        Connection conByDeploy = null;
        Connection conByInstance = null;
				
		try{
			// A deployment with a null id loads nothing and leaves the map unchanged.
			Long deploymentId = deployment.getId();
			String schema = deployment.getApplication().getSchema();
			// The application schema is parsed once and then used to flag every item as dynamic or
			// not by its name.
			ConfigDefinitionSchema confSchema = new ConfigDefinitionSchema(schema);
			
			if(deploymentId != null){
				conByDeploy = repository.getConnection();
				rsByDeploy = getConfigResultByDeployment(deploymentId, conByDeploy);

				// Each row becomes a ConfigItemImpl keyed by its NAME, so a later row with the
				// same name replaces an earlier one.
				while(rsByDeploy.next()){
					// get values
					Long id = Long.valueOf(rsByDeploy.getLong("ELEMENT_ID"));
					String name = rsByDeploy.getString("NAME");
					String value = rsByDeploy.getString("VALUE");
					// wasNull refers to the VALUE column just read, so a SQL NULL value stays
					// null.
					if(rsByDeploy.wasNull())
						value = null;
					String defaulValue = rsByDeploy.getString("VALUE_DEFAULT");
					// A SQL NULL default becomes "", unlike VALUE, which stays null.
					if(rsByDeploy.wasNull())
						defaulValue = "";
					Timestamp lastUpdDate = rsByDeploy.getTimestamp("LAST_UPDATE_DT"); 
					String lastUpdUser = rsByDeploy.getString("LAST_UPDATE_USER");
					if(rsByDeploy.wasNull()) 
						lastUpdUser = null;
					// put values
					boolean isDynamic = ManagementUtil.isDynamic(name, confSchema);
					ConfigItemImpl configItemImpl =
						new ConfigItemImpl(id, name, value, defaulValue, lastUpdUser, lastUpdDate, isDynamic);
					oMap.put(name, configItemImpl);
					}
					// The deployment connection is released before the instance query, so at most
					// one connection is held at a time.
					ConfigUtils.clean(conByDeploy, rsByDeploy, null);
					rsByDeploy = null;
					repository.releaseConnnection(conByDeploy);
					conByDeploy = null;
					
            		// Instance-level rows are read only when an instance was passed in; otherwise
            		// the map holds deployment-level items only.
            		if(isInstanceConfigSession(instance)){	
    					conByInstance = repository.getConnection();
    					rsByInstance = getConfigResultByInstance(deploymentId, conByInstance, instance);
    					// get values
    					while(rsByInstance.next()){
    						Long id = Long.valueOf(rsByInstance.getLong("ELEMENT_ID"));
    						String name = rsByInstance.getString("NAME");
    						String value = rsByInstance.getString("VALUE");
    						if(rsByInstance.wasNull())
    							value = null;
    						String defaulValue = rsByInstance.getString("VALUE_DEFAULT");
    						if(rsByInstance.wasNull())
    							defaulValue = "";
    						Timestamp lastUpdDate = rsByInstance.getTimestamp("LAST_UPDATE_DT");
    						String lastUpdUser = rsByInstance.getString("LAST_UPDATE_USER");
        					if(rsByInstance.wasNull())
        						lastUpdUser = null;	
							// put values, instance items override deployment items
        					boolean isDynamic = ManagementUtil.isDynamic(name, confSchema);
        					ConfigItemImpl configItemImpl =
        						new ConfigItemImpl(id, name, value, defaulValue, lastUpdUser, lastUpdDate, isDynamic);
        					// Instance rows replace deployment rows with the same name: deployment
        					// "timeout"=30 and instance "timeout"=60 leave 60 in the map.
        					oMap.remove(name);
        					oMap.put(name, configItemImpl);
        				}
    					ConfigUtils.clean(conByInstance, rsByInstance, null);
    					rsByInstance = null;
    					repository.releaseConnnection(conByInstance);
    					conByInstance = null;

            		}
			}			
		}catch (ConfigurationRepositoryException e) {
	           // Covers the RepositoryStoreException thrown by the two query helpers, which is
	           // rethrown unchanged.
	           logger.error(e);
	            throw e;
	        } catch (SQLException e) {
	           logger.error(e);
	           if(logger.isErrorEnabled()) {
	               logger.error(e.toString());
	           }
	            throw new RepositoryStoreException(e);
	        }
		catch(Exception e){
            logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.getLocalizedMessage());
            }
			// Other failures, such as a schema that ConfigDefinitionSchema cannot parse, are
			// wrapped into ConfigurationRepositoryException.
			throw new ConfigurationRepositoryException(e);
		}
    	finally{
    		// Runs only when a phase failed before its own cleanup; after a normal run both
    		// variables are null and nothing is released twice.
    		if (conByDeploy != null || rsByDeploy != null) {
    			ConfigUtils.clean(conByDeploy, rsByDeploy, null);
    		}
    		
    		if (conByDeploy != null) {
    			repository.releaseConnnection(conByDeploy);
    		}

    		if (conByInstance != null || rsByInstance != null) {
    			ConfigUtils.clean(conByInstance, rsByInstance, null);
    		}
    		
    		if (conByInstance != null) {
    			repository.releaseConnnection(conByInstance);
    		}
	  }
	}
	
	/**
	 * Method to return all the items in the CONFIGELEMENT table for a deployment.  
	 * @param deploymentId
	 * @param con
	 * @return ResultSet 
	 * @throws ConfigurationRepositoryException
	 */
	private ResultSet getConfigResultByDeployment(Long deploymentId, Connection con)
																throws ConfigurationRepositoryException{

    // The result set is returned open on the caller's connection; loadConfigItemsMap closes it
    // with ConfigUtils.clean and then releases the connection.
    PreparedStatement preStatement = null;
	    
    ResultSet rs = null;
    
    try {
			// SQL_GET_ALL_ITEMS keeps only rows whose INSTANCE_ID is null, so instance-specific
			// rows arrive only through the instance query.
			preStatement = con.prepareStatement(SQL_GET_ALL_ITEMS);
		
			//Set all the values in the PreparedStatement
				
			if(preStatement != null){
				preStatement.setLong(1, deploymentId.longValue());
				rs = preStatement.executeQuery();
			}
				
		} catch (SQLException e) {
            logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
			throw new RepositoryStoreException(e);
		}
		 
		return rs;
	}
	/**
	 * Method to return all the items in the CONFIGELEMENT table for an Instance.  
	 * @param deploymentId
	 * @param con
	 * @param instance
	 * @return ResultSet 
	 * @throws ConfigurationRepositoryException
	 */
	private ResultSet getConfigResultByInstance(Long deploymentId, Connection con, InstanceImpl instance)
    															throws ConfigurationRepositoryException{
    	
    	// Parameter 2, the instance id, is bound before parameter 1, the deployment id; with a
    	// null instance id no statement is prepared and null is returned.
    	PreparedStatement preStatement = null;
    	    
    	ResultSet rs = null;
		
        try {
        	
        	Long instanceId = instance.getId();
        	
        	if (instanceId != null) {
            	// Prepare the Statement
            	preStatement = con.prepareStatement(SQL_GET_ALL_ITEMS_BY_INSTANCE);
            	
            	//Set the Instance Id for which deployment, items are to be fetched
                preStatement.setLong(2, instanceId.longValue());
            }
        	
        	//Set all the values in the PreparedStatement
    		if(preStatement != null){
                 preStatement.setLong(1, deploymentId.longValue());
                 rs = preStatement.executeQuery();
            }
            
        } catch (SQLException e) {
            logger.error(e);
            if(logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
            throw new RepositoryStoreException(e);
        }
    	 
        return rs;
    }
	
	
	/**
	 * True for any non-null instance; the instance phase of loadConfigItemsMap depends on it.
	 */
	private boolean isInstanceConfigSession(InstanceImpl instance){
		if(instance == null)
			return false;
		else
			return true;	
	}
	
	 public List refreshCache(Object keys) throws Exception {
	        return null;
	    }
	
	/**
	 * Method to return all dynamic items in the CONFIGELEMENT table by ELEMENT_ID 
	 * @param elementId
	 * @param con
	 * @return ResultSet 
	 * @throws ConfigurationRepositoryException
	 */
	private ResultSet getDynamicConfigResultById(Long elementId, Connection con)
																throws ConfigurationRepositoryException{

		PreparedStatement preStatement = null;
	    
	    ResultSet rs = null;
	    
	    try {
				preStatement = con.prepareStatement(SQL_GET_ALL_DYNAMIC_ITEMS);
			
				//Set all the values in the PreparedStatement
					
				if(preStatement != null){
					preStatement.setLong(1, elementId.longValue());
					rs = preStatement.executeQuery();
				}
					
			} catch (SQLException e) {
	            logger.error(e);
	            if(logger.isErrorEnabled()) {
	                logger.error(e.toString());
	            }
				throw new RepositoryStoreException(e);
			}
			 
			return rs;
	}
	
}
