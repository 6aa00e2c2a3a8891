/*
 * Runs a command line in a child process and returns its output lines, optionally forwarding each
 * line to an Android Handler as it arrives. Each call builds a three-element argument array,
 * starts the process, and hands stdout and stderr to two tasks on ShellExecutor that read line by
 * line. The calling thread blocks until both tasks finish, then returns the stdout lines followed
 * by the stderr lines. Per-thread flags set through setLogDetail decide whether a call logs the
 * command, each line and the elapsed time.
 */
package com.ralvivan.iot.support.shell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class ShellRunner {

    /**
     * Gates all logging: each method computes shouldLogDetail as D && the per-thread flag, so with
     * D false no call logs whatever setLogDetail was given.
     */
    private static final boolean D = true;
    private static final String LOG_TAG = "CommShell";
    /**
     * Keyed by the calling thread, so a flag set on one thread affects only calls made from that
     * same thread; an entry stays until clearLogDetail runs on that thread.
     */
    private static final ConcurrentHashMap<Thread, Boolean> threadLogFlags = new ConcurrentHashMap<>();

    /**
     * 用此方法来控制Shell执行日志的输出的有无。无论开或关，脚本按照既有的逻辑执行完成
     *
     * @param flag true输出，false有选择性的不输出
     */
    public static final void setLogDetail(boolean flag) {
        threadLogFlags.put(Thread.currentThread(), flag);
    }

    /**
     * Drops only the current thread's flag, so its later calls fall back to each method's default:
     * logging on in runShellWithHandler, off in runShellSimple.
     */
    public static final void clearLogDetail() {
        threadLogFlags.remove(Thread.currentThread());
    }

    /**
     * Same as runShellWithHandler with no Handler, so output is only collected into the returned
     * list.
     */
    public static final List<String> runShell(String strCommand) {
        return runShellWithHandler(strCommand, null);
    }

    /**
     * Blocks until the command's stdout and stderr are both read to end of stream and returns all
     * stdout lines, then all stderr lines. If the process cannot be started the list comes back
     * empty, and a product not listed in the switch throws IllegalStateException before any
     * process starts.
     */
    public static final List<String> runShellWithHandler(final String strCommand, Handler handler) {
        // Reads this thread's flag directly through readLogDetail; a thread that never called
        // setLogDetail gets D, so logging is on by default in this method.
        final Boolean shouldLogDetail = D && new Callable<Boolean>() {
            public Boolean readLogDetail() {
                Boolean readLogDetail = threadLogFlags.get(Thread.currentThread());
                if (readLogDetail == null) {
                    readLogDetail = D;
                }
                return readLogDetail;
            }

            @Override
            public Boolean call() throws Exception {
                return readLogDetail();
            }
        }.readLogDetail();
        if (shouldLogDetail)
            LogUtil.info(LOG_TAG, "postShellComm :", strCommand);
        // Only read by the final log line, which runs under the same condition, so the 0 branch
        // never feeds an elapsed-time figure.
        final long begainTime;
        if (shouldLogDetail) {
            begainTime = (SystemClock.elapsedRealtime());
        } else {
            begainTime = 0;
        }
        // Shared with the two reader tasks, which run on other threads and each read the handler
        // before sending a line.
        final AtomicReference<Handler> atomicHandler = new AtomicReference(handler);
        String strComm[] = new String[3];
        // The product picks the launcher: for example runShell("ls") runs [sh, -c, ls] on ST308,
        // but [/system/bin/senteragent, <random UUID>, ls] on ST927, with a fresh UUID on every
        // call.
        switch (ProductManager.getInstance().getProduct()) {
            case ST308:
            case ST907:
            case S917V9_GMS:
                strComm[0] = "sh";
                strComm[1] = "-c";
                break;
            case ST917Os44WithSeiralportExpander:
            case ST917Os51WithSeiralportExpander:
            case ST908Os44:
            case ST908Os51:
            case ST917Os51WithoutSeiralportExpander:
            case ST927:
            case ST907V60:
            case ST908V20:
            case S917Os81Qingdao:
            case S917Os81Qingdao_HaixinDevice:
            case S917V3:
            case S917V6Update:
            case S917Os90:
            case S917V9:
            case S917V12:
                strComm[0] = "/system/bin/senteragent";
                strComm[1] = UUID.randomUUID().toString();
                break;
            default:
                throw new IllegalStateException();
        }
        // The whole command goes in as one argument instead of being split into words by exec, so
        // "ls -l /data" reaches the launcher as a single string.
        strComm[2] = strCommand;
        Process p = null;
        // Raw List so both typed lists can be appended into it at the end; this is the value
        // returned to the caller.
        List listShellRet = new ArrayList<String>();
        // Filled only by the reader tasks; the caller reads both lists only after both Futures
        // complete, and a completed Future.get makes those additions visible to the calling
        // thread.
        final List<String> inList = new ArrayList<String>();
        final List<String> errList = new ArrayList<String>();
        try {
            p = Runtime.getRuntime().exec(strComm);
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            final BufferedReader inError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // stdout and stderr are drained on separate tasks, so a process that fills one pipe
            // while the other is being read cannot stall waiting for it to be emptied.
            final Future<?> futureIn = ShellExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line = null;
                        // Ends at end of stream, when the process closes stdout; an IOException
                        // ends the loop early, and the lines read before it stay in inList.
                        while ((line = in.readLine()) != null) {
                            if (line != null) {
                                if (shouldLogDetail)
                                    LogUtil.debug(LOG_TAG, "postShellComm :", strCommand, ":", line);
                                Handler handler = atomicHandler.get();
                                if (handler != null) {
                                    Message msg = new Message();
                                    // Lines from stdout and stderr both arrive with what 1 and the
                                    // key Result, so a handler cannot tell the streams apart and
                                    // sees them in arrival order, unlike the returned list.
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Result", line);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                                inList.add(line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (shouldLogDetail)
                            LogUtil.error(LOG_TAG, "postShellComm :", strCommand, ":", e.toString());
                    }
                }
            });
            final Future<?> futureErr = ShellExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line = null;
                        // Same as the stdout reader, but fills errList and marks its log lines
                        // with err.
                        while ((line = inError.readLine()) != null) {
                            if (line != null) {
                                if (shouldLogDetail)
                                    LogUtil.debug(LOG_TAG, "postShellComm :err:", strCommand, ":", line);
                                Handler handler = atomicHandler.get();
                                if (handler != null) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Result", line);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                                errList.add(line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (shouldLogDetail)
                            LogUtil.error(LOG_TAG, "postShellComm :err:", strCommand, ":", e.toString());
                    }
                }
            });
            // wait for both readers; an interrupt restarts the wait and is restored afterwards
            boolean isCurrentThreadInterruped = false;
            while (true) {
                try {
                    futureIn.get();
                } catch (InterruptedException e) {
                    if (LogUtil.isDebugEnabled())
                        e.printStackTrace();
                    isCurrentThreadInterruped = true;
                    continue;
                } catch (ExecutionException e) {
                    // A reader task that threw is only printed; the wait goes on, and the result
                    // holds whatever lines were collected.
                    e.printStackTrace();
                }
                try {
                    futureErr.get();
                } catch (InterruptedException e) {
                    if (LogUtil.isDebugEnabled())
                        e.printStackTrace();
                    isCurrentThreadInterruped = true;
                    // Restarts at futureIn.get, which returns at once because that task already
                    // finished, and then waits on futureErr again.
                    continue;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                if (isCurrentThreadInterruped)
                    Thread.currentThread().interrupt();
                break;
            }
        } catch (IOException e) {
            // Reached when exec cannot start the process; no reader task was submitted, so both
            // lists stay empty and an empty list is returned.
            e.printStackTrace();
            if (shouldLogDetail)
                LogUtil.error(LOG_TAG, "postShellComm :err:", strCommand, ":", e);
        }
        // Stdout first, then stderr: output lines a, b with error line e give [a, b, e] even if e
        // was printed before b.
        listShellRet.addAll(inList);
        listShellRet.addAll(errList);
        if (shouldLogDetail)
            LogUtil.debug(LOG_TAG, "postShellComm :" + strCommand + " completed:expensed " + String.valueOf(SystemClock.elapsedRealtime() - begainTime) + "ms");
        return listShellRet;
    }

    /**
     * Same flow as runShellWithHandler, but always runs through sh -c whatever the product, so it
     * never throws IllegalStateException, and logging stays off unless this thread called
     * setLogDetail(true).
     */
    final public static List<String> runShellSimple(final String strCommand, Handler handler) {
        final Boolean shouldLogDetail = D && new Callable<Boolean>() {
            public Boolean readLogDetail() {
                Boolean readLogDetail = threadLogFlags.get(Thread.currentThread());
                if (readLogDetail == null) {
                    // Default false here, where runShellWithHandler defaults to D.
                    readLogDetail = false;
                }
                return readLogDetail;
            }

            @Override
            public Boolean call() throws Exception {
                return readLogDetail();
            }
        }.readLogDetail();
        if (shouldLogDetail)
            LogUtil.info(LOG_TAG, "postShellComm :", strCommand);
        final long begainTime;
        if (shouldLogDetail) {
            begainTime = (SystemClock.elapsedRealtime());
        } else {
            begainTime = 0;
        }
        final AtomicReference<Handler> atomicHandler = new AtomicReference(handler);
        String strComm[] = new String[3];
        // Fixed launcher: runShellSimple("ls", null) runs [sh, -c, ls] on every product.
        strComm[0] = "sh";
        strComm[1] = "-c";
        strComm[2] = strCommand;
        Process p = null;
        List listShellRet = new ArrayList<String>();
        final List<String> inList = new ArrayList<String>();
        final List<String> errList = new ArrayList<String>();
        try {
            p = Runtime.getRuntime().exec(strComm);
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            final BufferedReader inError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // These reader tasks match those in runShellWithHandler: stdout lines go to inList,
            // stderr lines to errList, each also sent to the handler when one was given.
            final Future<?> futureIn = ShellExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line = null;
                        while ((line = in.readLine()) != null) {
                            if (line != null) {
                                if (shouldLogDetail)
                                    LogUtil.debug(LOG_TAG, "postShellComm :", strCommand, ":", line);
                                Handler handler = atomicHandler.get();
                                if (handler != null) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Result", line);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                                inList.add(line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (shouldLogDetail)
                            LogUtil.error(LOG_TAG, "postShellComm :", strCommand, ":", e.toString());
                    }
                }
            });
            final Future<?> futureErr = ShellExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line = null;
                        while ((line = inError.readLine()) != null) {
                            if (line != null) {
                                if (shouldLogDetail)
                                    LogUtil.debug(LOG_TAG, "postShellComm :err:", strCommand, ":", line);
                                Handler handler = atomicHandler.get();
                                if (handler != null) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Result", line);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                                errList.add(line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (shouldLogDetail)
                            LogUtil.error(LOG_TAG, "postShellComm :err:", strCommand, ":", e.toString());
                    }
                }
            });
            // wait for both readers; an interrupt restarts the wait and is restored afterwards
            boolean isCurrentThreadInterrupted = false;
            while (true) {
                try {
                    futureIn.get();
                } catch (InterruptedException e) {
                    if (LogUtil.isDebugEnabled())
                        e.printStackTrace();
                    isCurrentThreadInterrupted = true;
                    continue;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                try {
                    // As above, an interrupt here sends the loop back through the already finished
                    // futureIn.get before waiting on futureErr again.
                    futureErr.get();
                } catch (InterruptedException e) {
                    if (LogUtil.isDebugEnabled())
                        e.printStackTrace();
                    isCurrentThreadInterrupted = true;
                    continue;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                if (isCurrentThreadInterrupted)
                    Thread.currentThread().interrupt();
                break;
            }
        } catch (IOException e) {
            // Exec failure leaves both lists empty, so the caller gets an empty list rather than
            // an exception.
            e.printStackTrace();
            if (shouldLogDetail)
                LogUtil.error(LOG_TAG, "postShellComm :err:", strCommand, ":", e);
        }
        // Stdout lines before stderr lines, as in runShellWithHandler.
        listShellRet.addAll(inList);
        listShellRet.addAll(errList);
        // Elapsed time counts from just before the launcher array was built, so it includes
        // process start-up and both reads.
        if (shouldLogDetail)
            LogUtil.debug(LOG_TAG, "postShellComm :" + strCommand + " completed:expensed " + String.valueOf(SystemClock.elapsedRealtime() - begainTime) + "ms");
        return listShellRet;
    }
}
