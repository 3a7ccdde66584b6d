/*
 * Parses arguments into Args, checks that a package name, a data source and a signature source are
 * present, turns each source into text, and prints EncryptManager's result for the three strings.
 * Every failure prints a message and the usage text, then exits with status 1; help and success
 * exit with 0.
 */
import com.beust.jcommander.JCommander
import com.beust.jcommander.ParameterException
import com.zebra.datasecurity.EncryptManager

import java.io.File

import kotlin.system.exitProcess
import kotlin.text.Charsets

fun main(argv: Array<String>) {
    val args = Args()
    val jCom = JCommander.newBuilder().addObject(args).build()
    try {
        jCom.parse(*argv)
        if (args.help) {
            jCom.usage()
            exitProcess(0)
        }
        // One option from each pair is enough to pass this check. When both are given, the inline
        // value wins over the path below.
        if((args.packageName == null ) || (args.data == null && args.dataPath == null) || ( args.packageSignature == null && args.packageSignaturePath == null))
            throw ParameterException("Provide package name , data or data path and package signature or signature path for encryption.")
    } catch (e: ParameterException) {
        System.err.println(e.message)
        jCom.usage()
        exitProcess(1)
    }

    var data = ""
    val packageName = args.packageName.toString()
    var packageSignature  = ""
    try {
        if (args.data != null)
            data = args.data.toString()
        else if(args.dataPath != null)
            // File contents are trimmed, so a trailing newline is dropped; inline values are used
            // as given.
            data = File(args.dataPath.toString()).readText(Charsets.UTF_8).trim()

        if (args.packageSignature != null)
            packageSignature = args.packageSignature.toString()
        else if(args.packageSignaturePath != null)
            packageSignature = File(args.packageSignaturePath.toString()).readText(Charsets.UTF_8).trim()
    } catch (e: Exception) {
        System.err.println("Error reading data \n Error Message" + e.message)
        jCom.usage()
        exitProcess(1)
    }

    // A file holding only whitespace trims to empty and ends here, as does an empty inline value.
    if (data.isNotEmpty() && packageName.isNotEmpty()  && packageSignature.isNotEmpty()) {
        println("---Encrypted data and key as below ------\n")
        println(EncryptManager.getInstance().encryptData(data, packageName, packageSignature))
        exitProcess(0)
    } else {
        System.err.println("Received empty data or package name or package signature")
        jCom.usage()
        exitProcess(1)
    }
}
