/*
 * Declares message keys for the "datastore" resource bundle, each annotated with its default
 * English text, and hands out java.util.logging loggers bound to that bundle. Each constant's
 * value equals its own name, so code passes the constant as a log or exception message key and the
 * bundle supplies the text, with {0}, {1} placeholders filled from the call's parameters in order.
 */
package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * The annotation's base name and getLogger both read BUNDLE, so renaming the bundle means changing
 * only that constant.
 */
@I18NResourceBundle(baseName=MessagesDatastore.BUNDLE)
public class MessagesDatastore {
	
	public static final String BUNDLE = "datastore";	

	/**
	 * License messages: the MAC, hostname and IP variants each take the local value as {0} and the
	 * value from the license as {1}.
	 */
	@I18NMessage("Your license has expired, please contact Acmecorp to have a new one")
	public static final String    EXC_EXPIRED_LICENSE                  = "EXC_EXPIRED_LICENSE";
	@I18NMessage("Your license is bound to another machine (your MAC Address: {0}, license MAC Address: {1})")
	public static final String    EXC_MAC_LICENSE                      = "EXC_MAC_LICENSE";
	
	@I18NMessage("Your license is bound to another machine (your hostname: {0}, license hostname: {1})")
	public static final String    EXC_HOST_LICENSE                     = "EXC_HOST_LICENSE";
	@I18NMessage("Your license is bound to another machine (your IP Address: {0}, license IP Address: {1})")
	public static final String    EXC_IP_LICENSE                       = "EXC_IP_LICENSE";
	/**
	 * Here {0} is the licensed core limit and {1} the server's core count, so callers must pass
	 * them in that order.
	 */
	@I18NMessage("The license is limited to {0} cores which is less than the number of cores in the server: {1}. Please contact Acmecorp support team.")
	public static final String    EXC_CORE_EXCEEDED_LICENSE            = "EXC_CORE_EXCEEDED_LICENSE";
	@I18NMessage("The license is not valid due to bad restrictions. Please contact Acmecorp support team.")
	public static final String    EXC_UNRESTRICTED_LICENSE             = "EXC_UNRESTRICTED_LICENSE";
	
	@I18NMessage("Unable to obtain Hostname because of UnknownHostException")
	public static final String    EXC_UNKNOWN_HOST                     = "EXC_UNKNOWN_HOST";
	@I18NMessage("Unable to obtain Ip because of UnknownHostException")
	public static final String    EXC_UNKNOWN_IP                       = "EXC_UNKNOWN_IP";
	
	/**
	 * Version lookup messages take an epoch, a time or a name as {0}; the exact-epoch message
	 * below adds the closest epoch as {1}.
	 */
	@I18NMessage("No version is available at epoch {0}")
	public static final String    EXC_NO_VERSION_AT_EPOCH              = "EXC_NO_VERSION_AT_EPOCH";
	@I18NMessage("The recorded version for epoch {0} has already been discarded.")
	public static final String    EXC_EPOCH_WAS_DISCARDED              = "EXC_EPOCH_WAS_DISCARDED";
	@I18NMessage("The recorded version for time {0} has already been discarded.")
	public static final String    EXC_TIME_EPOCH_WAS_DISCARDED         = "EXC_TIME_EPOCH_WAS_DISCARDED";
	@I18NMessage("No version is available at time {0}.")
	public static final String    EXC_NO_VERSION_AT_TIME               = "EXC_NO_VERSION_AT_TIME";
	@I18NMessage("There is no known recorded version with name \"{0}\". The version may have been abandoned or never have existed.")
	public static final String    EXC_NO_EPOCH_WITH_NAME				   = "EXC_NO_EPOCH_WITH_NAME";
	@I18NMessage("There is no branch \"{0}\". Its versions may have been abandoned or never have existed.")
	public static final String    EXC_NO_EPOCH_WITH_BRANCH			   = "EXC_NO_EPOCH_WITH_BRANCH";
	@I18NMessage("There is no version with exact epoch {0}. The epoch of the closest one is {1}.")
	public static final String    EXC_NO_VERSION_WITH_EXACT_EPOCH      = "EXC_NO_VERSION_WITH_EXACT_EPOCH";

	@I18NMessage("Cannot drop the main branch: {0}")
	public static final String    EXC_CANNOT_DROP_MAIN          	   = "EXC_CANNOT_DROP_MAIN";
	
	/**
	 * {0} is the branch being started and {1} its missing parent.
	 */
	@I18NMessage("Cannot start \"{0}\" branch because its parent does not exist: \"{1}\"")
	public static final String    ERR_UNKNOWN_PARENT                   = "ERR_UNKNOWN_PARENT";
	@I18NMessage("The \"{0}\" branch already exists")
	public static final String    ERR_EXISTING_BRANCH                  = "ERR_EXISTING_BRANCH";
	
	/**
	 * Configuration checks require partitioning and indexed fields to be dictionarized; the
	 * partitioning message also reports the field's type as {1}.
	 */
	@I18NMessage("Cannot partition on field {0} because it is not dictionarized: type={1}")
	public static final String    CONFIG_PARTITIONING_FIELD_DIC        = "CONFIG_PARTITIONING_FIELD_DIC";
	@I18NMessage("Indexed fields should be dictionarized: {0}")
	public static final String    CONFIG_INDEXED_FIELD_DIC             = "CONFIG_INDEXED_FIELD_DIC";
	
	@I18NMessage("[PartitionContent {0}]: publishing to listeners {1} with a wrong thread pool. This may result in a deadlock")
	public static final String    WARN_PARTITION_CONTENT_WRONG_POOL    = "WARN_PARTITION_CONTENT_WRONG_POOL";

	@I18NMessage("[{0}]: fetching transaction content {1}")
	public static final String FETCH_TRANSACTION_CONTENT=			"FETCH_TRANSACTION_CONTENT";
	
	/**
	 * Both null-record messages take only the partition as {0}.
	 */
	@I18NMessage("Record before is null in partition {0} ")
	public static final String EXC_NULL_RECORD_BEFORE=			"EXC_NULL_RECORD_BEFORE";
	
	@I18NMessage("Record after is null in partition {0} ")
	public static final String EXC_NULL_RECORD_AFTER=			"EXC_NULL_RECORD_AFTER";

	/**
	 * Logger.getLogger with a bundle name throws MissingResourceException when no "datastore"
	 * bundle can be loaded, and IllegalArgumentException if a logger of that name already uses a
	 * different bundle.
	 */
	public static Logger getLogger(Class<?> cls) {
		return Logger.getLogger(cls.getName(), BUNDLE);
	}
	
}
