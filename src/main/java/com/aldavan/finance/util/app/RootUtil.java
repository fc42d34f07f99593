/*
 * Checks for root access and runs shell commands. Some checks look for signs of root on the
 * device: test-keys build tags, a Superuser.apk, su binaries at fixed paths, or a which lookup.
 * Another actually starts su and caches a positive result in Sto, so isSelfRootQuick can answer
 * later without a process. execCommand feeds commands to an su or sh process over its stdin,
 * optionally collects both output streams, and always destroys the process before returning.
 */
package com.aldavan.finance.util.app;

import android.content.Context;
import android.os.Build;

import com.aldavan.finance.util.common.Sto;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootUtil {

    public static final String COMMAND_SU = "su";
    public static final String COMMAND_SH = "sh";
    public static final String COMMAND_EXIT = "exit\n";
    public static final String COMMAND_LINE_END = "\n";

    /**
     * Reads only the flag that isSelfRoot writes, so it stays false until isSelfRoot has succeeded
     * once on this install.
     */
    public static boolean isSelfRootQuick(Context context) {
        return Sto.getInstance(context).getBoolean("SSU", false);
    }

    /**
     * Succeeds only if an su process can be started and exits with code 0 after being told to
     * exit. A success is stored under "SSU" and never cleared here. Any exception, such as su
     * being absent, gives false.
     */
    public static boolean isSelfRoot(Context context) {
        Process process = null;
        boolean obtainedRoot = false;
        try {
            process = Runtime.getRuntime().exec("su");
            // Without this exit command, su would keep waiting for input and waitFor would not
            // return.
            process.getOutputStream().write("exit\n".getBytes());
            process.getOutputStream().flush();
            obtainedRoot = process.waitFor() == 0;
            if (obtainedRoot) {
                process.destroy();
                process = Runtime.getRuntime().exec("su");
                Sto.getInstance(context).putBoolean("SSU", true);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, so whatever process is still held is destroyed, including on
            // early returns.
            if (process != null) process.destroy();
        }
    }

    public static int isSelfRootInt(Context context) {
        // Maps the live check to 1 for root and 0 otherwise.
        return isSelfRoot(context) ? 1 : 0;
    }

    /**
     * Checks whether an su binary exists in the common system paths.
     *
     * @return true if an su binary was found
     */
    private static boolean isRoot() {
        boolean bRet = false;
        try {
            if ((new File("/system/bin/su")).exists()
                    || (new File("/system/xbin/su")).exists()) {
                bRet = true;
            } else {
                bRet = false;
            }
        } catch (Exception e) {

        }
        return bRet;
    }

    /**
     * 判断设备是否root
     */
    public static boolean isDeviceRooted() {
        // The checks run in order and stop at the first that finds root, so the which process is
        // started only when the three file and tag checks all fail.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4();
    }

    /**
     * 判断系统是否使用测试签名(test-keys)的方式。
     */
    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        // Only a build whose tag string contains test-keys counts; a null tag string gives false.
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * 判断是否有Superuser.apk的方式
     */
    private static boolean checkRootMethod2() {
        File file = new File("/system/app/Superuser.apk");
        return file.exists();
    }

    /**
     * 判断常见存放su位置的方式
     */
    private static boolean checkRootMethod3() {
        String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};
        // Returns at the first path that exists, so listing a path twice changes nothing.
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * 通过which命令查找su的方式
     */
    private static boolean checkRootMethod4() {
        Process process = null;
        try {
            // The which binary is called by full path; if it is missing, exec throws and the catch
            // yields false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any first output line counts as found. For example, which printing "/system/bin/su"
            // makes this true, while no output gives false.
            if (in.readLine() != null) return true;
            else return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Executes UNIX commands.
     *
     * @param command         commands to run
     * @param isRoot          whether you want to run command as root or not
     * @param isNeedResultMsg whether you want to get result message or not
     * @return the exit code (-1 if the commands are empty or could not be run) together with the
     * standard and error output; the outputs are null if isNeedResultMsg is false
     */
    public static CommandResult execCommand(String[] command, boolean isRoot, boolean isNeedResultMsg) {
        // Stays -1 unless waitFor completes, so both empty input and any exception before the end
        // report -1.
        int result = -1;
        if (command == null || command.length == 0) {
            return new CommandResult(result, null, null);
        }

        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;

        DataOutputStream os = null;
        try {
            // Every command goes to one shell, so state such as a cd carries over to later
            // commands in the array.
            process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
            os = new DataOutputStream(process.getOutputStream());
            for (String aCommand : command) {
                // Null entries are skipped rather than ending the run, so {"ls", null, "id"} runs
                // ls then id.
                if (aCommand == null) {
                    continue;
                }

                os.write(aCommand.getBytes());
                os.writeBytes(COMMAND_LINE_END);
                os.flush();
            }
            // Ends the shell after the last command, so the output streams reach end-of-stream and
            // waitFor can return.
            os.writeBytes(COMMAND_EXIT);
            os.flush();

            // The output is read before waiting, so a child with more output than the pipe holds
            // is not left blocked while this waits for it to end.
            if (isNeedResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                // readLine drops the line breaks, so output lines "a" and "b" are stored as "ab".
                // Standard output is read to its end before the error stream is touched.
                while ((line = successResult.readLine()) != null) {
                    successMsg.append(line);
                }
                while ((line = errorResult.readLine()) != null) {
                    errorMsg.append(line);
                }
            }
            result = process.waitFor();
        } catch (Exception e) {
          // Exceptions are only printed; the caller sees them through the -1 exit code and
          // whatever output was gathered.
          e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
              e.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }
        // The outputs are null, not empty, when isNeedResultMsg is false or the failure came
        // before the readers were set up.
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(),
                errorMsg == null ? null : errorMsg.toString());
    }
}
