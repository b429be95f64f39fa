/*
 * Downloads the device's files one at a time into temporary files and reports each stage to a
 * progress subject. start reads the file list. onFileListReceived records the totals.
 * transferNextFile takes the head of the list and asks for its file info. onFileInfoReceived then
 * starts a chunked read that runs through SaveAndValidateFile, and the completion of that read
 * calls onFileDownloaded, which loops back to transferNextFile. The counters, the stopped flag and
 * transferSubscription are shared by all these steps. The whole sync ends with onComplete or
 * onError on the progress subject.
 */
package com.fendador.scribesdk.sync;

import io.reactivex.ObservableOperator;
import io.reactivex.Observer;

import android.content.Context;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.FileDataResponse;
import com.fendador.scribesdk.command.FileInfoResponse;
import com.fendador.scribesdk.command.FileListResponse;
import com.fendador.scribesdk.command.ScribeCommandType;
import com.fendador.scribesdk.command.ScribeResponse;
import com.fendador.scribesdk.command.StopFileTransferResponse;
import com.fendador.scribesdk.command.UpdateCRCResponse;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.SyncProgress;
import com.fendador.scribesdk.model.protocol.Protocol;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.Subject;

/**
 * stopped is set only by stop and never cleared in this class, so after stop every later callback
 * returns early.
 */
public class TransferFiles {
	private final Context context;
	protected final Subject<SyncProgress> progressSubscriber;
	protected final ScribeDevice device;
	private static final Logger LOG = LoggerFactory.getLogger(TransferFiles.class);
	/**
	 * The same value is used when requesting chunks and when sizing each received block with
	 * blockLength and readBlock.
	 */
	protected int chunkSize = 16;
	protected long fileId;
	protected Disposable transferSubscription;
	/**
	 * Running total across all files, increased only after a batch passes validation and never
	 * reset between files.
	 */
	protected int transferredBytes;
	/**
	 * 1-based number of the file in progress, pre-incremented in transferNextFile.
	 */
	protected int currentFileIndex;
	protected int fileCount;
	protected int totalSize;
	protected boolean stopped;

	public TransferFiles(ScribeDevice device, Context context,
	                     Subject<SyncProgress> progressSubject) {
		this.device = device;
		this.context = context;
		this.progressSubscriber = progressSubject;
	}

	/**
	 * Callers must keep destStartIdx + src.length within dest; SaveAndValidateFile checks this
	 * against the remaining space before calling.
	 */
	private static void copyBytes(byte[] dest, byte[] src, int destStartIdx) {
		for (byte b : src) {
			dest[destStartIdx++] = b;
		}
	}

	/**
	 * Runs as the completion action of a file's read; a SyncFailedException from the next file's
	 * index is sent to the progress subject instead of escaping the callback.
	 */
	private void onFileDownloaded(List<FileListResponse> remainingFiles) throws Exception {
		LOG.info(Constants.LoggingMarker.SYNC, "File downloaded. Moving to next file. remaining: {}",
				remainingFiles.size());
		try {
			transferNextFile(remainingFiles);
		} catch (SyncFailedException e) {
			progressSubscriber.onError(e);
		}
	}

	/**
	 * The first parameter is the instance whose totals are set; start passes this same object.
	 */
	private void onFileListReceived(TransferFiles progressSubscriber,
	                                List<FileListResponse> scribeResponses) throws Exception {
		if (this.stopped) {
			LOG.warn("The sync process has been stopped. Ignoring...");
			return;
		}
		progressSubscriber.totalSize = totalFileSize(scribeResponses);
		progressSubscriber.fileCount = scribeResponses.size();
		LOG.info(Constants.LoggingMarker.SYNC, " Got file list response. # of files: {} total size: {}",
				fileCount, totalSize);
		try {
			transferNextFile(scribeResponses);
		} catch (SyncFailedException e) {
			// Thrown out of the consumer given to subscribe in start, where RxJava routes it to
			// the error consumer, progressSubscriber::onError.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Files over 16777216 bytes are left out, matching the files transferNextFile skips. For
	 * example, sizes 1000, 20000000 and 500 give 1500.
	 */
	private static int totalFileSize(List<FileListResponse> scribeResponses) {
		int size = 0;
		for (FileListResponse f : scribeResponses) {
			LOG.debug("File: {}", f);
			if (f.getCurrentFileSize() <= 16777216) {
				size += f.getCurrentFileSize();
			}
		}
		return size;
	}

	/**
	 * Creates an empty file in _temp_ under the app files directory, using profileId-timestamp as
	 * prefix and idx as suffix; createTempFile inserts a unique part between them, so a repeated
	 * index and timestamp never reuse a file.
	 */
	protected File createTempFile(String profileId, int idx, long timestamp) {
		File dir = new File(context.getFilesDir() + "/_temp_");
		if (!dir.exists()) {
			// mkdir creates only the last directory level, so the app files directory must already
			// exist.
			if (!dir.mkdir()) {
				throw new RuntimeException(
						"Could ot create or find a folder this this user's files");
			}
		}
		try {
			return File.createTempFile(profileId + "-" + timestamp, String.valueOf(idx), dir);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a new SyncProgress from the current field values, so later counter changes don't
	 * alter progress objects already emitted.
	 */
	protected SyncProgress buildProgress(File f, SyncProgress.State state) {
		SyncProgress syncProgress = new SyncProgress(device, state);
		syncProgress.setTransferCount(fileCount);
		syncProgress.setFileBytes(currentFileIndex);
		syncProgress.setElapsedTime(fileId);
		syncProgress.setFile(f);
		syncProgress.setTotalBytesToTransfer(totalSize);
		syncProgress.setTotalBytesTransferred(transferredBytes);

		return syncProgress;
	}


	/**
	 * Runs on the main thread because of the observeOn in transferNextFile.
	 */
	protected void onFileInfoReceived(FileInfoResponse fileInfoResponse,
	                                  FileListResponse fileListResponse,
	                                  List<FileListResponse> remainingFiles) {
		if (this.stopped) {
			LOG.warn("The sync process has been stopped. Ignoring...");
			return;
		}
		int reportedFileSize = fileInfoResponse.getFileSize();
		// Rejects negative sizes and sizes over 16777216 before SaveAndValidateFile allocates an
		// array of that size.
		if (reportedFileSize < 0 || reportedFileSize > 16777216) {
			progressSubscriber.onError(new SyncFailedException("The file size was invalid, " +
					"canceling sync. Size: " + reportedFileSize));
			return;
		}
		// The list entry's date becomes the timestamp in the temp file name.
		this.fileId = fileListResponse.getCurrentFileDate();
		File destinationFile = createTempFile(device.getDeviceId(), fileInfoResponse.getFileListIndex(),
				fileId);
		LOG.info(Constants.LoggingMarker.SYNC, "Going to save file to {}", destinationFile.getPath());
		final SyncProgress prog = buildProgress(destinationFile, SyncProgress.State.FILE_INFO);
		int fileSize = fileInfoResponse.getFileSize();
		final TransferFiles self = this;

		prog.setFileCount(fileSize);
		prog.setFileIndex(fileInfoResponse.getVoltage());
		progressSubscriber.onNext(prog);

		// Reads the whole file from offset 0 in chunkSize pieces, moves the responses to the io
		// scheduler and groups up to ten per list. The subscription is kept so stop can cancel it.
		transferSubscription = device.readFile(fileInfoResponse.getFileListIndex(),
						fileInfoResponse.getFilePointReg(), 0, fileSize, chunkSize)
				.observeOn(Schedulers.io())
				.buffer(10)
				.lift(new SaveAndValidateFile(fileInfoResponse, device.getProtocol(),
						fileSize, destinationFile, this.currentFileIndex,
						this.fileCount))
				.subscribe(progressSubscriber::onNext, progressSubscriber::onError,
						() -> self.onFileDownloaded(remainingFiles)
				);
	}

	/**
	 * Cancels only the current chunk read; a pending file-list or file-info reply still arrives,
	 * but its handler sees stopped and returns.
	 */
	public void stop() {
		this.stopped = true;
		if (this.transferSubscription != null && !this.transferSubscription.isDisposed()) {
			this.transferSubscription.dispose();
		}
	}

	protected void transferNextFile(List<FileListResponse> remainingFiles)
			throws SyncFailedException {
		if (this.stopped) {
			LOG.warn("The sync process has been stopped. Ignoring...");
			return;
		}
		// The empty list that start substitutes on error ends here, before remove(0) is ever
		// reached.
		if (remainingFiles.size() == 0) {
			LOG.info("Empty file list responses");
			progressSubscriber.onNext(buildProgress(null,
					SyncProgress.State.FILE_TRANSFER_COMPLETE));
			progressSubscriber.onComplete();
			return;
		}
		// A single entry whose file count is 0 means the device has nothing to download.
		if (remainingFiles.size() == 1 && remainingFiles.get(0).getFileCount() == 0) {
			LOG.info(Constants.LoggingMarker.SYNC, "No files to download on the scribe");
			progressSubscriber.onNext(buildProgress(null,
					SyncProgress.State.FILE_TRANSFER_COMPLETE));
			progressSubscriber.onComplete();
			return;
		}
		// Consumes the list in place; the same list object is passed along until it is empty.
		final FileListResponse fileListResponse = remainingFiles.remove(0);
		int index = fileListResponse.getFileListIndex();
	    // The exception goes to the caller: onFileDownloaded sends it to the progress subject, and
	    // onFileListReceived wraps it.
	    if (index > 63) {
		    throw new SyncFailedException("The file index was invalid, " +
				    "canceling sync. Index: " + index);
	    }
		LOG.info(Constants.LoggingMarker.SYNC, "File index: {}, File size {}", index,
				fileListResponse.getCurrentFileSize());

		int currentFileSize = fileListResponse.getCurrentFileSize();
		// Zero-size and oversize files are skipped by recursing on the rest without advancing
		// currentFileIndex, so the last reported index can be lower than fileCount.
		if (currentFileSize > 0 && currentFileSize <= 16777216) {
			LOG.info(Constants.LoggingMarker.SYNC, "Starting transfer of file {} of {}", ++currentFileIndex,
					fileCount);
			this.device
					.getFileInfo(fileListResponse.getFileListIndex(), 16, 2)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
					new CustomFullObserver<FileInfoResponse>() {
						@Override
						public void onNext(FileInfoResponse t) {
							onFileInfoReceived(t, fileListResponse, remainingFiles);
						}

						@Override
						public void onError(Throwable e) {
							LOG.error("Error getting file info.", e);
							progressSubscriber.onError(e);
						}
					}
			);
		} else {
			LOG.info(Constants.LoggingMarker.SYNC, "File size was {}, moving on to the next one",
					currentFileSize);
			transferNextFile(remainingFiles);
		}
	}

	/**
	 * Collects all file-list responses into one list and turns a list-read error into an empty
	 * list, so that case ends with FILE_TRANSFER_COMPLETE rather than an error.
	 */
	public void start() {

		LOG.info(Constants.LoggingMarker.SYNC, "Starting transfer files flow:");
		final TransferFiles self = this;
		this.device.readFileList(1).toList().toObservable().onErrorReturnItem(Collections.emptyList()).subscribe(
				scribeResponses -> self.onFileListReceived(self, scribeResponses),
				progressSubscriber::onError);
	}

	/**
	 * Assembles buffered chunk lists for one file into memory, checks CRCs and writes the file on
	 * completion; a new instance is built for each file.
	 */
	private class SaveAndValidateFile
			implements ObservableOperator<SyncProgress, List<ScribeResponse>> {
		private final Protocol protocol;
		private final FileInfoResponse fileInfo;
		private final int fileSize;
		private final int fileNumber;
		private final int totalFiles;
		/**
		 * Holds the whole file in memory, sized from the reported size, which onFileInfoReceived
		 * limits to 16777216.
		 */
		private final byte[] fileData;
		private final File destinationFile;
		private final long startTime;
		/**
		 * Bytes 0 to validatedBytes are filled; blocks whose pointer is below this are ignored as
		 * repeats.
		 */
		private int validatedBytes;

		private SaveAndValidateFile(FileInfoResponse fileInfo, Protocol protocol,
		                            int fileSize, File destination, int fileNumber,
		                            int totalFiles) {
			this.fileInfo = fileInfo;
			this.protocol = protocol;
			this.fileSize = fileSize;
			this.fileNumber = fileNumber;
			this.totalFiles = totalFiles;
			this.fileData = new byte[fileSize];
			this.destinationFile = destination;
			this.startTime = System.currentTimeMillis();
		}

		/**
		 * The whole-file CRC check runs only when protocol.isAtLeast1_14() and
		 * fileInfo.isCrcValid() are both true.
		 */
		private boolean isCrcValidationEnabled() {
			if (LOG.isDebugEnabled()) {
				LOG.debug("File crc supported: {}",
						this.protocol.isAtLeast1_14());
				LOG.debug("File crc is valid: {}", this.fileInfo.isCrcValid());
			}
			return this.protocol.isAtLeast1_14() &&
					this.fileInfo.isCrcValid();
		}


		@Override
		public Observer<? super List<ScribeResponse>> apply(Observer<? super SyncProgress> emitter)
				throws Exception {
			return new Observer<List<ScribeResponse>>() {
				private Disposable upstream;

				@Override
				public void onSubscribe(Disposable d) {
					// Kept so a bad block or CRC can cancel the device read from inside onNext.
					upstream = d;
					emitter.onSubscribe(d);
				}

				@Override
				public void onNext(List<ScribeResponse> scribeResponses) {
					// check for cancelation
					if (TransferFiles.this.stopped) {
						LOG.warn("The sync process has been stopped. Ignoring...");
						return;
					}

					boolean errorsOccurred = false;
					int dataReceivedThisBatch = 0;
					for (ScribeResponse scribeResponse : scribeResponses) {
						if (scribeResponse.getCommandType() == ScribeCommandType.FILE_DATA) {
							final FileDataResponse fileDataResponse =
									(FileDataResponse) scribeResponse;
							// With fileSize 40 and chunkSize 16, pointers 0, 16 and 32 fill bytes
							// 0 to 39; a block resent at 16 after validatedBytes reached 32 is
							// skipped.
							if (fileDataResponse.getFilePointReg() >= validatedBytes) {
								int length = fileDataResponse.blockLength(fileSize, chunkSize);
								byte[] dataBlock = fileDataResponse.readBlock(fileSize, chunkSize);
								int remaining = fileData.length - fileDataResponse.getFilePointReg();
								// Guards copyBytes: with fileSize 40 and pointer 32, remaining is
								// 8, so a block longer than 8 bytes fails the transfer instead of
								// overflowing fileData. A pointer past the end makes remaining
								// negative, which always fails.
								if (length < 0 || length > remaining || dataBlock.length > remaining) {
									// Tells the device to stop, cancels the read and fails the
									// stream; break skips the rest of the batch.
									device.stopFileTransfer().subscribe(new CustomFullObserver<StopFileTransferResponse>() {});
									errorsOccurred = true;
									upstream.dispose();
									emitter.onError(new RuntimeException("INVALID file pointer"));
									break;
								}
								copyBytes(fileData, dataBlock,
										fileDataResponse.getFilePointReg());
								validatedBytes = fileDataResponse.getFilePointReg() + length;
								dataReceivedThisBatch += length;
							}
						} else {
							LOG.info(Constants.LoggingMarker.SYNC, "File {} of {} CRC check.", fileNumber,
									totalFiles);
							// Any response that is not FILE_DATA is treated as a CRC update and
							// cast to it.
							final UpdateCRCResponse crcResponse =
									(UpdateCRCResponse) scribeResponse;
							// Checks only the bytes received so far, from 0 to validatedBytes.
							if (!CrcValidator.isDataCrcValid(fileData, 0, validatedBytes,
									crcResponse.getFileDataCrcHigh(),
									crcResponse.getFileDataCrcLow())) {
								device.stopFileTransfer().subscribe(new CustomFullObserver<StopFileTransferResponse>() {});
								errorsOccurred = true;
								upstream.dispose();
								emitter.onError(new RuntimeException("INVALID CRC"));
								break;
							}
						}
					}

					// Progress is emitted once per buffered batch, not once per chunk.
					if (!errorsOccurred) {
						transferredBytes += dataReceivedThisBatch;
						LOG.info(Constants.LoggingMarker.SYNC,
								"Emitting progress for file {} of {} total " +
										"transferred: {}",
								fileNumber, totalFiles, transferredBytes);
						emitter.onNext(buildProgress(destinationFile,
								SyncProgress.State.PROGRESS));
					}
				}

				@Override
				public void onComplete() {
					// check for cancelation
					if (TransferFiles.this.stopped) {
						// Returning without completing the emitter keeps onFileDownloaded from
						// running, so no further file starts.
						LOG.warn("The sync process has been stopped. Ignoring it the last time.");
						return;
					}
					LOG.info(Constants.LoggingMarker.SYNC, "File {} of {} complete", fileNumber, totalFiles);
					// For example, 32768 bytes in 2.0 s gives 16 KBps.
					// A zero elapsed time only yields Infinity in the log.
					float elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000f;
					float kbps = (float) fileSize / elapsedSeconds / 1024;
					LOG.info(Constants.LoggingMarker.SYNC, "Transferred {} bytes in {}" + " seconds ({} KBps)",
							fileSize,
							String.format("%.3f", elapsedSeconds),
							String.format("%.4f", kbps));
					boolean errorsOccurred = false;
					if (SaveAndValidateFile.this.isCrcValidationEnabled()) {
						// Blocks for the device's reply; this callback runs on the io thread
						// chosen in onFileInfoReceived.
						StopFileTransferResponse stopFileTransferResponse =
								TransferFiles.this.device.stopFileTransfer()
										.blockingFirst();
						// check CRC
						LOG.info(Constants.LoggingMarker.SYNC, "Checking CRC from stop file command: ");
						// Passes offset 14 and length fileSize - 16 of fileData, with the two
						// bytes from the stop reply.
						if (!CrcValidator.isFileCrcValid(
								fileData, 14, (fileSize - 16),
								stopFileTransferResponse.getByte1(),
								stopFileTransferResponse.getByte2())) {
							errorsOccurred = true;
							TransferFiles.this.device.stopFileTransfer().subscribe(new CustomFullObserver<StopFileTransferResponse>() {});
							emitter.onError(new RuntimeException(
									"INVALID File CRC from stop " +
											"file command."));
						} else {
							LOG.info(Constants.LoggingMarker.SYNC, "The stop file command CRC was valid.");
						}
					}
					// The file is written only after the CRC checks pass; on failure the temp file
					// created earlier stays empty.
					if (!errorsOccurred) {
						try (final FileOutputStream fos =
								     new FileOutputStream(destinationFile)) {
							LOG.info(Constants.LoggingMarker.SYNC, "Saving file to: {}",
									destinationFile.getAbsolutePath());
							fos.write(fileData);
							emitter.onNext(buildProgress(destinationFile,
									SyncProgress.State.FILE_TRANSFERRED));
							// This completion triggers onFileDownloaded through the subscribe in
							// onFileInfoReceived.
							emitter.onComplete();
						} catch (IOException e) {
							emitter.onError(e);
						}
					}
				}

				@Override
				public void onError(Throwable e) {
					// check for cancelation
					if (TransferFiles.this.stopped) {
						LOG.warn("The sync process has been stopped. Ignoring...");
						return;
					}
					// Read errors pass downstream unchanged unless the sync was stopped.
					emitter.onError(e);
				}
			};
		}
	}
}
