:; exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -classpath "$(dirname "$0")/../lib/ant-launcher.jar" "-Dant.home=$(dirname "$0")/.." org.apache.tools.ant.launch.Launcher "$@"
@echo off
rem Ant launcher of resource/ant.zip, run by AntExecuteHelp as "ant.bat -f <build file> [target]".
rem cmd skips the first line (a label); sh runs it (Linux, macOS). On install AntExecuteHelp writes
rem "set JAVA_HOME=<Dravedor folder>/Java/jdk" after the first line.
set "JAVACMD=java"
if exist "%JAVA_HOME%\bin\java.exe" set "JAVACMD=%JAVA_HOME%\bin\java.exe"
"%JAVACMD%" -classpath "%~dp0..\lib\ant-launcher.jar" "-Dant.home=%~dp0.." org.apache.tools.ant.launch.Launcher %*
exit /b %ERRORLEVEL%
