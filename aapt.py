# Links the app's resources with the AARs' and makes R, run by Maven in generate-sources.
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
    subprocess.run("apt-get update -qq && apt-get install -y -qq aapt android-framework-res", shell=True, check=True)

packages, res, assets = [], [], []
for aar in sorted(glob.glob("target/dependency/*.aar")):
    out = aar[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall("target/classes", [n for n in z.namelist() if not n.startswith("META-INF/")])
    if os.path.isdir(out + "/res"):
        res.append(out + "/res")
    if os.path.isdir(out + "/assets"):
        assets.append(out + "/assets")
    rtxt = out + "/R.txt"
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        with open(out + "/AndroidManifest.xml", encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

os.makedirs("target/gen", exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for r in res:
    cmd += ["-S", r]
for a in assets:
    cmd += ["-A", a]
cmd += ["-I", FRAMEWORK, "-J", "target/gen", "-F", "target/app.apk"]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
subprocess.run(["javac", "-nowarn", "-d", "target/classes"] + glob.glob("target/gen/**/R.java", recursive=True), check=True)
