"""Build step run by Maven (antrun, generate-sources).

1. Copies src/main/java into target/src, leaving out the files that match a glob of the
   first argument (pom.xml's `excluded` list of files that don't compile yet) unless they
   match one of its globs written with a leading "!".
2. Unpacks each AAR that maven-dependency-plugin copied into target/aars: its classes
   (classes.jar and libs/*.jar) go into target/classes, its res/ and the package of its
   AndroidManifest.xml are collected.
3. Runs aapt over src/main/res and the AARs' res/ to write R.java for the manifest
   package, the project's other R packages and the AARs' packages, and
   target/resources.ap_ for Robolectric.
"""
import fnmatch
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
PROJECT_R_PACKAGES = [
    "com.alvavex.svenbenny.applib",
    "com.alvavex.svenbenny.mibkit",
    "com.alvavex.semblekit",
    "com.alvavex.fulfillmentkit",
    "com.alvavex.designd.library",
]


def copy_sources(excluded):
    patterns = [p.strip() for p in excluded.split(",") if p.strip()]
    kept = [p[1:] for p in patterns if p.startswith("!")]
    src = os.path.join(ROOT, "src", "main", "java")
    dst = os.path.join(TARGET, "src")
    shutil.rmtree(dst, ignore_errors=True)
    for folder, _, files in os.walk(src):
        for name in files:
            path = os.path.join(folder, name)
            rel = os.path.relpath(path, src).replace(os.sep, "/")
            if any(fnmatch.fnmatch(rel, p) for p in patterns) and not any(
                    fnmatch.fnmatch(rel, p) for p in kept):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(path, os.path.join(dst, rel))


def unpack_aars():
    aars = os.path.join(TARGET, "aars")
    classes = os.path.join(TARGET, "classes")
    res_dirs, packages = [], []
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith(".aar"):
            continue
        out = os.path.join(TARGET, "aars-unpacked", name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aars, name)) as aar:
                aar.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + [
                    os.path.join(out, "libs", j) for j in os.listdir(os.path.join(out, "libs"))
                    if j.endswith(".jar")] if os.path.isdir(os.path.join(out, "libs")) else [
                    os.path.join(out, "classes.jar")]:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as classes_jar:
                        for entry in classes_jar.namelist():
                            if not entry.startswith("META-INF/"):
                                classes_jar.extract(entry, classes)
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as manifest:
                packages.append(re.search(r'package="([^"]+)"', manifest.read()).group(1))
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(ROOT, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    # AARs' assets (e.g. pdfbox-android's glyph lists and font metrics) go in beside the app's.
    unpacked = os.path.join(TARGET, "aars-unpacked")
    for name in sorted(os.listdir(unpacked)) if os.path.isdir(unpacked) else []:
        aar_assets = os.path.join(unpacked, name, "assets")
        if os.path.isdir(aar_assets):
            command += ["-A", aar_assets]
    command += ["-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", r_dir,
                "--extra-packages", ":".join(packages + PROJECT_R_PACKAGES),
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    copy_sources(sys.argv[1] if len(sys.argv) > 1 else "")
    run_aapt(*unpack_aars())
