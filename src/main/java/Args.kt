/*
 * Holds the command-line options that JCommander fills by matching flag names. Data and signature
 * each accept either inline text or a file path, and the order values set where each option
 * appears in the usage listing.
 */
import com.beust.jcommander.Parameter

class Args {
    @Parameter(names = ["-d", "-data", "--data"], description = "Input data to encrypt.", order = 0)
    var data: String? = null

    @Parameter(names = ["-dp", "-dataPath", "--dataPath"], description = "Input data for encryption using file path", order = 1)
    var dataPath : String? = null

    @Parameter(names = ["-p", "-package"], description = "Package name this data is targetted.", order = 2)
    var packageName: String? = null

    @Parameter(names = ["-s", "-signature", "--signature"], description = "Input package signature", order = 3)
    var packageSignature: String? = null

    @Parameter(names = ["-sp", "-signaturePath", "--signaturePath"], description = "Input package signature for encryption using file path", order = 4)
    var packageSignaturePath : String? = null

    /**
     * A boolean option takes no value; its presence alone sets it true.
     */
    @Parameter(names = ["-h", "--help"], description = "Print help information")
    var help = false
}
