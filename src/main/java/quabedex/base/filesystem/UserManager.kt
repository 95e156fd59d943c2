package quabedex.base.filesystem

import java.io.File
import java.util.LinkedList
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

import quabedex.base.ParserTools
import quabedex.base.Resources
import quabedex.base.StringList
import quabedex.base.enums.LOGLEVEL
import quabedex.base.interfaces.IResourceAccess
import quabedex.base.misc.StringTools
import quabedex.html.server.login.LoginID
import quabedex.tokenizer.tokens.Token

/**
 * Class implementing the registered users list
 *
 * The user list is saved one line per user. Empty lines and lines starting with // are skipped.
 *
 * One can store unencrypted passwords. An encrypted password starts with the prefix "sha:" followed by the SHA1 hash
 *
 *
 */
class UserManager (path : String, ra : FileAccess){

    private val readWriteLock: ReadWriteLock = ReentrantReadWriteLock()
    private val readLock = readWriteLock.readLock()
    private val writeLock = readWriteLock.writeLock()
    private val userListPath = "$path/users.lst"

    private val ra : IResourceAccess = ra

    private var lastUpdated = 0L

    private val loginIDSCache = mutableListOf<LoginID>()

    val userList: LinkedList<LoginID>
    get() {

        try {

            writeLock.lock()

            val lf = File(userListPath)

            if (lf.exists() && (lf.lastModified() != lastUpdated)) {

                val list = StringList()
                list.loadFromFile(userListPath, null)
                list.reset()

                loginIDSCache.clear()
                while (list.hasNext()) {
                    val l = list.next()

                    // skip empty lines or comments
                    if (skipLine(l)) {
                        continue
                    }

                    loginIDSCache.add(LoginID(l))
                }
                lastUpdated = lf.lastModified()
            }

            val returnList = LinkedList<LoginID>()
            loginIDSCache.forEach { returnList.add(LoginID(it)) }
            return returnList

        } catch (e: java.lang.Exception) {
            ra.addServerLog(LOGLEVEL.ERROR, "Error retrieving user list ${e.message}")
            e.printStackTrace()
        } finally {
            writeLock.unlock()
        }
        return LinkedList()
    }

    /**
     * Check the user key against the list of registered users
     *
     * @param apiKey The provided user key
     * @return LoginID if found. Else null
     */
    fun checkLogin(apiKey: String) : LoginID? {

        if (StringTools.nullOrEmpty(apiKey)) {
            return null
        }
        return userList.stream()
            .filter { it.apikey?.isNotEmpty()==true && it.apikey == apiKey }
            .findAny()
            .orElse(null)
    }

    /**
     * Check the user credentials against the list of registered users
     *
     * @param company Company
     * @param username Username
     * @param password Password
     * @return LoginID if a user matching the credentials is found. Otherwise null
     */
    fun checkLogin (company: String, username: String, password: String) : LoginID? {

        return userList.stream()
            .filter{

                if (company != it.company) {
                    return@filter false
                }
                if (username != it.name) {
                    return@filter false
                }
                var pwd = password
                var cry = it.passwd

                // Implicit check if user password is encrypted

                if (isEncrypted(cry)) {
                    cry = cry.substring(4)
                    pwd = ParserTools.convertSHA1(pwd)
                }
                pwd == cry
                    }
        .peek { it.passwd = password }
        .findAny()
        .orElse(null)
    }

    internal fun isEncrypted (password: String) : Boolean {

        return password.length > 4 && password.startsWith("sha:")
    }

    /**
     * Delete a user from the list.
     *
     * @param uid The id of the user. Passed in as String as contained in the user list file
     */
    fun deleteUser (uid: String) {

        try {
            writeLock.lock()
            val lf = File(userListPath)
            if (lf.exists()) {
                val newList = StringList()
                val list = StringList()
                list.loadFromFile(userListPath, null)
                list.reset()
                while (list.hasNext()) {
                    val l = list.next()

                    // Skip empty lines or comments
                    if (skipLine(l)) {
                        continue
                    }

                    val tokens = Token.split(l)
                    if (tokens[2].text == uid) {

                        // Not adding this line to new list
                    } else {
                        newList.add(l)
                    }
                }
                newList.writeToFile(userListPath)
                ra.addServerLog(LOGLEVEL.INFO, String.format("User deleted %s", uid))
            }
        } catch (e: java.lang.Exception) {
            ra.addServerLog(LOGLEVEL.ERROR, "Error deleting user ${e.message}")
            e.printStackTrace()
            throw e
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Add a new user to the user list. Duplicate users, either in terms of API key or id, name + company is noticed and not allowed.
     *
     * @param newUser the user to be added
     *
     * @return String containing a message related to the status of the adding of the user, built from these resource strings:
     *
     * * "USER_ADDED": The user was added successfully
     * * "TXT_API_KEY": API key is duplicate
     * * "TXT_ID": User ID is duplicate
     * * "TXT_COMPANY": Company name + user name is duplicate
     * * "ERR_UNKNOWN": Unknown error as described in the logs
     */
    fun addUser(newUser: LoginID): String {

        try {
            writeLock.lock()
            val lf = File(userListPath)
            val newList = StringList()
            if (lf.exists()) {

                val list = StringList()
                list.loadFromFile(userListPath, null)
                list.reset()

                while (list.hasNext()) {
                    val l = list.next()

                    // skip empty lines or comments
                    if (skipLine(l)) {
                        continue
                    }

                    val existing = LoginID(l)
                    val key = existing.apikey
                    if (StringTools.notNullOrEmpty(key) && key.equals(newUser.apikey, ignoreCase = true)) {
                        return String.format(
                            "%s (%s)", Resources.getResourceString("MSG_USER_DUPLICATE"),
                            Resources.getResourceString("TXT_API_KEY")
                        )
                    }
                    if (existing.id.equals(newUser.id, ignoreCase = true)) {
                        return String.format(
                            "%s (%s)", Resources.getResourceString("MSG_USER_DUPLICATE"),
                            Resources.getResourceString("TXT_ID")
                        )
                    }
                    if (existing.name.equals(newUser.name, ignoreCase = true) && existing.company.equals(
                            newUser.company,
                            ignoreCase = true
                        )) {
                        return String.format(
                            "%s (%s + %s)", Resources.getResourceString("MSG_USER_DUPLICATE"),
                            Resources.getResourceString("TXT_COMPANY"), Resources.getResourceString("TXT_NAME")
                        )
                    }
                    newList.add(l)
                }
            }
            // Add the new user to the list
            newList.add(newUser.userString)
            newList.writeToFile(userListPath)
        } catch (e: java.lang.Exception) {
            ra.addServerLog(LOGLEVEL.ERROR, "Error adding user ${e.message}")
            e.printStackTrace()
            return Resources.getResourceString("ERR_UNKNOWN")
        } finally {
            writeLock.unlock()
        }
        ra.addServerLog(LOGLEVEL.INFO, String.format("User %s added as %s", newUser.id, newUser.role.description))
        return Resources.getResourceString("USER_ADDED")
    }

    /**
     * Find the user defined by the unique ID
     *
     * @param uid The unique ID of the user
     * @return LoginID for the user if found. null otherwise
     */
    fun getLoginID (uid : String) : LoginID? {

        return userList.stream()
            .filter{ it.id == uid }
            .findAny()
            .orElse(null)
    }

    /**
     * Helper method to detect empty line (or white space only line)
     * as well as comment, defined by double slash (//) starting the line
     *
     * @param line Line to check
     * @return true if line is blank or comment. False otherwise
     */
    private fun skipLine(line : String) : Boolean {

        var first = 0
        var last = line.length-1

        var trim = true

        while (first<=last) {

            val c = if (trim) line[first] else line[last]
            val white = c <= ' '

            if (!trim) {
                when {
                    white -> {
                        last--
                    }
                    else -> break
                }
                continue
            }
            when {
                white -> first++
                else -> trim = false
            }
        }

        val l = line.substring(first, last + 1)

        return l.isEmpty() || l.startsWith("//")

    }
}
