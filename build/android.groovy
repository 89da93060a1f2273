// Runs in Maven's initialize phase (gmavenplus). Maven puts no AAR on a class path, so each AAR's
// classes.jar is expanded into the class folder of its scope. Debian's aapt then compiles the
// manifest and resources into target/app.ap_ for Robolectric, together with the ids and default
// strings that the libraries read from their own R classes; their R.java files become a source
// root. The app's own R.java is hand-written and must match the ids that aapt gives.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def basedir = project.basedir

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def file = new File(dest, e.name)
            if (e.directory) file.mkdirs() else { file.parentFile.mkdirs(); file.bytes = z.getInputStream(e).bytes }
        }
    }
}

def packages = new LinkedHashSet()
def ids = new TreeSet()
def strings = new TreeMap()
def namespaces = [:]
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    // Kept per groupId and artifactId: androidx.core:core and androidx.test:core share a name.
    def dir = new File(target, "aar/${aar.groupId}/${aar.artifactId}")
    unzip(aar.file, dir)
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        unzip(classes, new File(aar.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory))
    }
    def symbols = new File(dir, 'R.txt')
    if (symbols.exists() && symbols.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        symbols.eachLine { line -> def parts = line.split(' '); if (parts[1] == 'id') ids << parts[2] }
    }
    def values = new File(dir, 'res/values/values.xml')
    if (values.exists()) {
        def text = values.text
        (text =~ /xmlns:(\w+)="([^"]+)"/).each { namespaces[it[1]] = it[2] }
        (text =~ /(?s)<string name="([^"]+)"[^>]*?(?:\/>|>.*?<\/string>)/).each { strings[it[1]] = it[0] }
    }
}

def libraryValues = new File(target, 'library-res/values/values.xml')
libraryValues.parentFile.mkdirs()
libraryValues.text = '<?xml version="1.0" encoding="utf-8"?>\n<resources' +
    namespaces.collect { name, uri -> " xmlns:$name=\"$uri\"" }.join('') + '>\n' +
    ids.collect { "<item type=\"id\" name=\"$it\"/>\n" }.join('') +
    strings.values().collect { it + '\n' }.join('') + '</resources>\n'

def generated = new File(target, 'generated-sources/r')
generated.deleteDir()
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
    '-M', "$basedir/src/main/AndroidManifest.xml",
    '-S', "$basedir/src/main/res", '-S', libraryValues.parentFile.parent,
    '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-F', "$target/app.ap_", '-J', generated.path, '--output-text-symbols', target.path]
if (packages) command += ['--extra-packages', packages.join(':')]
def process = command.collect { it.toString() }.execute()
def output = new StringBuilder()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")
new File(generated, 'ee/solvenex/app/R.java').delete()
project.addCompileSourceRoot(generated.path)

// Every id in the hand-written R.java must be the one that aapt gave.
def declared = [:]
def type = null
new File(basedir, 'src/main/java/ee/solvenex/app/R.java').eachLine { line ->
    def kind = line =~ /class (\w+)/
    if (kind) type = kind[0][1]
    def field = line =~ /int (\w+) = (\d+);/
    if (field) declared["$type ${field[0][1]}".toString()] = field[0][2] as long
}
def built = [:]
new File(target, 'R.txt').eachLine { line ->
    def parts = line.split(' ')
    if (parts[0] == 'int') built["${parts[1]} ${parts[2]}".toString()] = Long.decode(parts[3])
}
def wrong = declared.findAll { name, id -> built[name] != id }
if (wrong) throw new IllegalStateException("R.java and aapt disagree on: ${wrong.keySet()}")

// Robolectric reads the compiled resources from here.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=$target/app.ap_\n" +
    "android_merged_manifest=$basedir/src/main/AndroidManifest.xml\n" +
    "android_custom_package=ee.solvenex.app\n"
