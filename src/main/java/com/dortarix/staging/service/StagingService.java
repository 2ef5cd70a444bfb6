/*
 * Bound service that runs a batch of JSON command strings received over the IStagingService
 * binder. A client sets flags, commands and a callback, then calls execute. Execute builds Command
 * objects through CommandFactory, runs them in order and reports per-command progress, global
 * progress and the outcome through the callback. Failures are collected as NamedException entries
 * that the client can fetch. Cancel sets a flag that is checked before each command. Activity
 * results are stored in default shared preferences under a per-request key.
 */
package com.dortarix.staging.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;
import com.dortarix.stagingsdk.service.IStagingService;
import com.dortarix.stagingsdk.service.IStagingServiceCallback;
import com.dortarix.stagingsdk.service.NamedException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class StagingService extends Service {
	private int flags;

	private String[] commands;
	private IStagingServiceCallback callback;

	/**
	 * Parsed commands for the current run; a running command may insert more entries, so the size
	 * can grow during execute.
	 */
	private ArrayList<Command> commandList = new ArrayList<>();
	/**
	 * Index of the command being run; progress updates from the callback are written to the entry
	 * at this index.
	 */
	private int currentIndex;
	/**
	 * Volatile so that a cancel made from another thread while execute is running is seen by the
	 * loop.
	 */
	private volatile boolean cancelled;

	private List<NamedException> exceptions = new ArrayList<>();

	public List<NamedException> getExceptions() {
		return exceptions;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Timber.tag("StagingService").d("onBind. Return " + mBinder.getClass().toString());
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Timber.tag("StagingService").d("onStartCommand");
		// We don't need service to restart automatically after been killed
		return Service.START_NOT_STICKY;
	}

	/**
	 * Binder endpoint returned by onBind; each method forwards to this service instance, so every
	 * client shares one set of commands, flags and results.
	 */
	private final IStagingService.Stub mBinder = new IStagingService.Stub() {
		@Override
		public void setFlags(int value) {
			StagingService.this.setFlags(value);
		}

		@Override
		public void setCommands(String[] commands) {
			StagingService.this.setCommands(commands);
		}

		@Override
		public void execute() {
			StagingService.this.execute();
		}

		@Override
		public void cancel() {
			StagingService.this.cancel();
		}

		@Override
		public int getCurrent() {
			return StagingService.this.getCurrent();
		}

		@Override
		public int getTotal() {
			return StagingService.this.getTotal();
		}

		@Override
		public List<NamedException> getExceptions() {
			return StagingService.this.getExceptions();
		}

		@Override
		public void setCallback(IStagingServiceCallback callback) {
			StagingService.this.setCallback(callback);
		}

		@Override
		public void setActivityResult(int requestCode, int resultCode) {
			StagingService.this.setActivityResult(requestCode, resultCode);
		}

		public String[] getServiceCapabilities() throws RemoteException {
			return new String[] { "setActivityResult" };
		}
	};


	public void setCallback(IStagingServiceCallback callback) {
		this.callback = callback;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setCommands(String[] commands) {
		this.commands = commands;
	}

	public int getCurrent() {
		return currentIndex;
	}

	public int getTotal() {
		return commandList.size();
	}

	private boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.tag("IntentCommand").d("onActivityResult for " + requestCode + " with " + resultCode);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the value is stored before this returns;
		// setActivityResult writes the same key.
		pref.edit().putInt("is_finished_" + requestCode, resultCode).commit();
	}

	public void execute(String[] commands) {
		setCommands(commands);
		execute();
	}

	public void execute() {
		Helper.clearLocalFolders(this);
		commandList.clear();
		exceptions.clear();
		cancelled = false;

		CommandFactory commandFactory = new CommandFactory(this);

		try {
			// With the global-update flag set, a self-update command goes first so it runs before
			// any client command.
			if ((this.flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {
				JSONObject selfUpdateJson = new JSONObject();
				selfUpdateJson.put("cmd", "self-update");
				commandList.add(commandFactory.createCommand(selfUpdateJson));
			}

			for (String json : commands) {
				try {
					// Unknown command names are skipped without a record, so getTotal can be
					// smaller than the number of strings sent.
					commandList.add(commandFactory.createCommand(json));
				} catch (CommandNotFoundException commandNotFoundException) {
					//Catch commands that does not exist, so it continues
				}
			}
		} catch (Exception ex) {
            // Any other parse failure, including commands never having been set, aborts the run
            // before any command executes and without calling the callback.
            Timber.tag("Execute").e(ex, "Setup-Error");
            exceptions.add(new NamedException("setup", ex));
			return;
		}
		for (int i = 0; i < commandList.size(); i++) {
			currentIndex = i;
			try {
				// Cancellation is turned into an exception so it follows the command error path;
				// with continue-on-error set, every remaining command is then marked as an error
				// instead of the run stopping.
				if (isCancelled()) {
					throw new Exception("Stopped by user");
				}
				commandList.get(i).execute(i, new Command.ProgressCallback() {
					@Override
					public void onProgress(int percentage, String status, String description) {
                        try {
                            // The status goes to the entry at currentIndex; an out-of-range index
                            // is ignored so that the client callback below still fires.
                            commandList.get(currentIndex).setStatus(percentage, status, description);
                        } catch (IndexOutOfBoundsException ignore) {}

						try {
							callback.onCommandProgress(percentage, status, description);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void insertCommands(int index, ArrayList<Command> commands) {
						// Inserted commands run in this same loop because its bound reads
						// commandList.size() on every pass.
						commandList.addAll(index, commands);

						try {
							callback.onCommandsAdded(index, getTotal());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void startActivityForResult(Intent intent, int id) {
						try {
							callback.startActivityForResult(intent, id);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void addResultFlag(String key) {
					}
				});
			} catch (Exception ex) {
                Timber.tag("Execute").e(ex, "Command-Error");
				commandList.get(i).setStatus(100, "Error", ex.getClass().getSimpleName());

                exceptions.add(new NamedException(commandList.get(i).getName(), ex));
                // CommandException failures are only logged and collected; any other exception is
                // also sent to Crashlytics.
                if (!(ex instanceof CommandException)) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                // Without continue-on-error, the first failure ends the run and the client gets
                // onError instead of onCompleted.
                if ((this.flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) != Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) {
                    Timber.tag("Execute").w("stopping with error");
                    try {
                        callback.onError();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    Helper.clearLocalFolders(this);
                    return;
                }
			}

            final int current = i + 1;
            final int total = commandList.size();
            Timber.tag("Execute").d("after loop: " + current + "/" + total);
            // Rounds up; for example 3 done of 7 gives ceil(42.86) = 43. total is read after the
            // command ran, so commands inserted during it lower the percentage.
            final int globalPercentage = (int) Math.ceil((current * 100.0) / total);
			try {
				callback.onGlobalProgress(globalPercentage, "Executing commands...", current + " / " + total);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		Helper.clearLocalFolders(this);
		SystemClock.sleep(200);

		try {
			callback.onCompleted(getTotal());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binder entry for activity results; it stores the result code under is_finished_ plus the
	 * request code, as onActivityResult does.
	 */
	public void setActivityResult(int requestCode, int resultCode) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putInt("is_finished_" + requestCode, resultCode).commit();
	}
}
