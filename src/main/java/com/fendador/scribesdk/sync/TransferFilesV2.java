/*
 * Downloads one device file as a stream of fixed-size chunks, checks each block against a CRC,
 * re-reads lost or corrupt chunks, then checks a whole-file CRC before writing the file to disk.
 * TransferFilesV2 reacts to file info by creating a temp file, publishing progress and starting a
 * ReadFileOperation, whose adapter forwards byte counts, completion and errors to
 * progressSubscriber. ReadFileOperation streams chunks keyed by pointer until an UpdateCRCResponse
 * closes a block into a BlockData. Blocks with gaps stop the stream and have each lost group
 * re-read in turn. Complete blocks are CRC-checked and appended to fileBuffer, and a final stop
 * returns the file CRC bytes. nextPointer, fileBuffer, readSubscription and cancelled are shared
 * by all these callbacks, so downloadFile must run first to set subscriber and fileBuffer.
 */
package com.fendador.scribesdk.sync;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;

import android.content.Context;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.FileDataResponse;
import com.fendador.scribesdk.command.FileInfoResponse;
import com.fendador.scribesdk.command.FileListResponse;
import com.fendador.scribesdk.command.StopFileTransferResponse;
import com.fendador.scribesdk.command.UpdateCRCResponse;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.SyncProgress;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.subjects.ReplaySubject;

/**
 * Fields used here but not declared here (stopped, chunkSize, fileId, transferredBytes, device,
 * progressSubscriber) are inherited from TransferFiles; this subclass replaces the per-file
 * download with the block-verified ReadFileOperation.
 */
public class TransferFilesV2 extends TransferFiles {

    private static final Logger log = LoggerFactory.getLogger(TransferFilesV2.class);

    /**
     * The read for the current file; it is replaced on every file info and is what stop() cancels.
     */
    private ReadFileOperation operation;

    /**
     * blockSize is kept as the inherited chunkSize and handed to every ReadFileOperation as the
     * byte step between two chunk pointers.
     */
    public TransferFilesV2(ScribeDevice device, Context context, ReplaySubject<SyncProgress> progressSubscriber, int blockSize) {
        super(device, context, progressSubscriber);
        this.chunkSize = blockSize;
    }

    @Override
    protected void onFileInfoReceived(
        final FileInfoResponse response,
        final FileListResponse fileListResponse,
        final List<FileListResponse> remainingFiles
    ) {
        // After stop(), late file infos are dropped, so no new download starts and the chain of
        // files ends here.
        if (stopped) {
            log.warn("The sync process has been stopped. Ignoring...");
            return;
        }

        fileId = fileListResponse.getCurrentFileDate();

        final File file = createTempFile(
            device.getDeviceId(),
            response.getFileListIndex(),
            fileId
        );

        log.info(Constants.LoggingMarker.DEFAULT, "Going to save file to {}", file.getPath());

        // The first progress event, in FILE_INFO state, is published before any data is requested.
        final SyncProgress progress = buildProgress(file, SyncProgress.State.FILE_INFO);

        final int fileSize = response.getFileSize();
        progress.setFileCount(fileSize);
        progress.setFileIndex(response.getVoltage());
        progressSubscriber.onNext(progress);

        /** Read file async **/
        operation = new ReadFileOperation(
            device,
            response.getFileListIndex(),
            fileSize,
            response.isCrcValid(),
            file,
            chunkSize
        );

        // Moving to the next file happens only through onFileReady, so a file that ends in onError
        // also ends the whole sync.
        operation.downloadFile(new ReadFileSubscriberAdapter<Integer>() {
            @Override
            public void onFileReady(File file) {
                progressSubscriber.onNext(buildProgress(file, SyncProgress.State.FILE_TRANSFERRED));
                log.info(Constants.LoggingMarker.DEFAULT, "Moving to next file. remaining: {}", remainingFiles.size());
                try {
                    // transferNextFile's checked SyncFailedException is turned into an error on
                    // the progress subject rather than thrown from the callback.
                    transferNextFile(remainingFiles);
                } catch (SyncFailedException e) {
                    progressSubscriber.onError(e);
                }
            }

            @Override
            public void onNext(Integer gotBytesCount) {
                // gotBytesCount arrives only when the collected total passes its earlier maximum,
                // so chunks that are read again do not add to transferredBytes a second time.
                transferredBytes += gotBytesCount;
                progressSubscriber.onNext(buildProgress(file, SyncProgress.State.PROGRESS));
            }

            @Override
            public void onError(Throwable e) {
                progressSubscriber.onError(e);
            }
        });
    }

    /**
     * Sets the inherited flag so later file infos are ignored, then cancels the running read;
     * cancel() only logs if it is called a second time.
     */
    @Override
    public void stop() {
        stopped = true;
        if (operation != null) {
            operation.cancel();
        }
    }

    /**
     * One download of a single file, driven entirely by callbacks that share the fields below; it
     * is not meant to run two reads at once.
     */
    public static class ReadFileOperation {
        private final Logger log = LoggerFactory.getLogger(ReadFileOperation.class);
        private ReadFileSubscriberAdapter subscriber;
        private Disposable readSubscription;

        private ScribeDevice device;
        private int fileIndex;
        private int fileSize;
        private int blockSize;

        /**
         * Byte offset the next chunk is expected at; it moves forward by blockSize per chunk and
         * is rewound to a block's first pointer when that block is read again.
         */
        private int nextPointer = 0;
        private boolean checkIntegrity;

        /**
         * Random number in 0..9998, used only to tag log lines, so two operations can share one.
         */
        private int operationId;
        /**
         * Holds only CRC-verified blocks, in file order; its size reaching fileSize is what marks
         * the last block.
         */
        private ByteArrayOutputStream fileBuffer;

        /**
         * Highest byte count seen so far; progress is reported only when the count passes it,
         * never when a read goes backwards.
         */
        private int maxCollectedSize;

        private File file;

        /**
         * Set by cancel() or by the first failed stop; once true, stream callbacks drop responses
         * and stop errors are no longer reported.
         */
        private boolean cancelled;

        public ReadFileOperation(final ScribeDevice device,
                                 final int fileIndex,
                                 final int fileSize,
                                 final boolean checkIntegrity,
                                 final File file,
                                 final int blockSize) {

            operationId = new Random().nextInt(9999);
            log.info(Constants.LoggingMarker.DEFAULT, "{} - init object with device {}, file index {}, file size {}, block size {}",
                    operationId, device.getName(), fileIndex, fileSize, blockSize);
            this.file = file;
            this.device = device;
            this.fileIndex = fileIndex;
            this.fileSize = fileSize;
            this.checkIntegrity = checkIntegrity;
            this.blockSize = blockSize;
        }

        /**
         * The subscription is disposed first so no more chunks arrive. The doOnError runs only
         * once the result is subscribed, and the first error marks the operation cancelled and
         * reports it. The callers' own onError handlers are empty, so this is where a failed stop
         * shows up.
         */
        private Observable<StopFileTransferResponse> stopReading() {
            log.info(Constants.LoggingMarker.DEFAULT, "{} - stop reading data", operationId);
            if (readSubscription != null && !readSubscription.isDisposed()) {
                readSubscription.dispose();
            }

            return device.stopFileTransfer().doOnError(throwable -> {
                if (!cancelled) {
                    log.warn("{} - received error while stopping reading data", operationId);
                    cancelled = true;
                    subscriber.onError(throwable);
                }
            });

        }

        /**
         * The stop response carries the two bytes used as the expected whole-file CRC.
         */
        private void stopAndCheckIntegrity() {
            log.info(Constants.LoggingMarker.DEFAULT, "{} - enter stop reading and check file integrity", operationId);
            stopReading().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                @Override
                public void onNext(StopFileTransferResponse response) {
                    checkFileIntegrity(response.getByte1(), response.getByte2());
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }

        /**
         * Reachable from the outer stop() because it is nested. cancelled is set before
         * stopReading, so a failed stop here is only logged and never sent to the subscriber.
         */
        private void cancel() {
            if (!cancelled) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - operation has been cancelled", operationId);
                cancelled = true;
                if (readSubscription != null && !readSubscription.isDisposed()) {
                    readSubscription.dispose();
                }
                stopReading().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        log.info(Constants.LoggingMarker.DEFAULT, "{} - stopped reading data because operation has been cancelled", operationId);
                    }
                });
            } else {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - operation is already cancelled", operationId);
            }
        }

        /**
         * Keys are sorted so chunks are joined in file order, whatever order they arrived or were
         * read again in. The block must hold at least one chunk, or keys.get(0) throws.
         */
        private void checkBlock(BlockData block) {
            List<Integer> keys = new ArrayList<>(block.pointers.keySet());
            Collections.sort(keys);

            int fileCount = keys.get(0);
            int fileEnd = keys.get(keys.size() - 1);

            log.info(Constants.LoggingMarker.DEFAULT, "{} - check block with start pointer {} and end pointer {}", operationId, fileCount, fileEnd);

            // Integer division: with expectedLength 1000 and blockSize 128 the minimum is 7
            // chunks, so a block still short of its partial eighth chunk passes this test and is
            // left for the CRC check to catch.
            if (block.pointers.size() < block.expectedLength / blockSize) {
                log.error("{} - number of collected pointers {} doesn't match to expected number {}. Re-read block", operationId, block.pointers.size(), block.expectedLength / blockSize);
                rereadBlock(block, fileCount, fileEnd);
                return;
            }

            // Chunks are joined into one array because the device CRC covers the whole block and
            // not single chunks.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int pointer : keys) {
                try {
                    final byte[] bytes = block.pointers.get(pointer).array();
                    baos.write(bytes);
                } catch (IOException e) {
                    log.error("{} - error processing byte array of file pointer #{}: {}", operationId, pointer, e);
                }
            }

            // Compared against the two block CRC bytes from the UpdateCRCResponse that closed this
            // block.
            final boolean crcValid = CrcValidator.checkBlockCrc(
                    baos.toByteArray(),
                    0,
                    baos.size(),
                    block.getCrcFirst(),
                    block.getCrcSecond()
            );

            if (crcValid) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - transmission crc is correct for block with start pointer {} and end pointer {}", operationId, fileCount, fileEnd);
                try {
                    fileBuffer.write(baos.toByteArray());
                } catch (IOException e) {
                    log.error("{} - error writing block bytes to entire file array: {}", operationId, e);
                }

                // Only the block that brings the buffer to exactly fileSize starts the final stop
                // and the whole-file check.
                if (fileBuffer.size() == fileSize) {
                    log.info(Constants.LoggingMarker.DEFAULT, "{} - this was the last block, we are ready to check file integrity", operationId);
                    stopAndCheckIntegrity();
                } else if (block.reread) {
                    log.info(Constants.LoggingMarker.DEFAULT, "{} - sync is stopped due to missed packets. Need to restart async download", operationId);
                    startAsyncRead();
                }
            } else {
                log.error("{} - transmission block crc is incorrect", operationId);
                log.error("{} - collected {} bytes, expected block length {} bytes", operationId, block.pointers.size() * blockSize, block.expectedLength);
                // The collected chunks of a failed block are thrown away; reading starts again at
                // the block's lowest pointer.
                rereadBlock(block, fileCount, fileEnd);
            }
        }

        /**
         * When reread is set, the stream was already stopped for lost pointers, so reading starts
         * again at once. Otherwise the stream is still running and is stopped first. The restart
         * waits for the device's stop response, so a failed stop means no restart.
         */
        private void rereadBlock(final BlockData block,
                                 final int from,
                                 final int to) {
            if (block.reread) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - re-read block from {} to {} pointer", operationId, from, to);
                nextPointer = from;
                startAsyncRead();
            } else {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - stop async reading and re-read block from {} to {} pointer", operationId, from, to);
                stopReading().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                    @Override
                    public void onNext(StopFileTransferResponse response) {
                        nextPointer = from;
                        startAsyncRead();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
            }
        }

        /**
         * When no integrity check is required, the two CRC bytes are ignored and the buffer is
         * saved as it is.
         */
        private void checkFileIntegrity(int byte1, int byte2) {
            log.info(Constants.LoggingMarker.DEFAULT, "{} - enter checking file integrity", operationId);
            if (!checkIntegrity) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - checking file integrity is not required. Complete operation", operationId);
                saveFile();
                return;
            }

            // the file CRC covers the buffer without its first 14 and last 2 bytes
            final int length = fileBuffer.size() - 16;
            // For a 1024-byte buffer, length is 1008, covering bytes 14 to 1021. A buffer shorter
            // than 16 bytes gives a negative length, and the ByteArrayOutputStream constructor
            // throws IllegalArgumentException.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
            baos.write(fileBuffer.toByteArray(), 14, length);
            final boolean crcValid = CrcValidator.checkFileCrc(
                    baos.toByteArray(),
                    0,
                    length,
                    (byte) byte1,
                    (byte) byte2
            );

            if (crcValid) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - checked file integrity, everything is OK!", operationId);
                log.info(Constants.LoggingMarker.DEFAULT, "{} - complete operation", operationId);
                saveFile();
            } else {
                log.error("{} - check file integrity failed", operationId);
                log.error("{} - expected file size {}, got {}", operationId, fileSize, fileBuffer.size());
                log.info(Constants.LoggingMarker.DEFAULT, "{} - complete operation with error", operationId);
                // On an integrity failure the buffered data is never written to the file.
                subscriber.onError(ReadFileException.integrityError());
            }
        }

        /**
         * onFileReady is called inside the try, so a runtime exception thrown while the subscriber
         * moves to the next file is also sent to onError.
         */
        private void saveFile() {
            try (FileOutputStream os = new FileOutputStream(file)) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - saving file to: {}", operationId, file.getAbsolutePath());

                byte[] bytes = fileBuffer.toByteArray();
                os.write(bytes);
                subscriber.onFileReady(file);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }

        /**
         * The chunk map and lost-group list are local to each call, so every restart begins with
         * an empty block. The third readFile argument is 0 here, while handleLostPointers passes a
         * group size.
         */
        private void startAsyncRead() {
            log.info(Constants.LoggingMarker.DEFAULT, "{} - download file async starting from pointer - {}", operationId, nextPointer);
            Map<Integer, ByteBuffer> pointers = new HashMap<>();
            final List<List<Integer>> lostGroups = new ArrayList<>();
            // shared with the callbacks below, set once reading is stopped to re-read lost pointers
            boolean[] stopped = new boolean[]{false};

            // The stream is turned into a Flowable with a 1024-item buffer; if that buffer
            // overflows, the failure reaches the error handler below.
            this.readSubscription = device
                    .readFile(
                            fileIndex,
                            nextPointer,
                            0,
                            fileSize,
                            blockSize
                    )
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .onBackpressureBuffer(1024)
                    .subscribe(
                            response -> {
                                if (cancelled) {
                                    log.warn("{} - the operation is cancelled but async read progress block is called", operationId);
                                    return;
                                }
                                if (stopped[0]) {
                                    log.warn("{} - the operation is stopped due to error but async read progress block is called", operationId);
                                    return;
                                }
                                if (response instanceof FileDataResponse) {
                                    FileDataResponse dataResponse = (FileDataResponse) response;

                                    // Gap example: with blockSize 128, an expected pointer of 256
                                    // and a received pointer of 640, the lost group is 256, 384,
                                    // 512. A pointer at or below the expected one adds no group,
                                    // and its chunk just replaces the map entry.
                                    if (dataResponse.getFilePointReg() != nextPointer) {
                                        log.warn("Received file point reg ({}) != expected file point ({})", dataResponse.getFilePointReg(), nextPointer);
                                        List<Integer> pointersGroup = new ArrayList<>();
                                        for (int i = nextPointer; i < dataResponse.getFilePointReg(); i += blockSize) {
                                            log.error("{} - detected lost pointer {}", operationId, i);
                                            pointersGroup.add(i);
                                        }
                                        if (pointersGroup.size() > 0) {
                                            lostGroups.add(pointersGroup);
                                        }
                                    }

                                    ByteBuffer buffer = ByteBuffer.wrap(dataResponse.readBlock(this.fileSize, this.blockSize));
                                    pointers.put(dataResponse.getFilePointReg(), buffer);
                                    // nextPointer is set from the received pointer, not just moved
                                    // forward, so the expected position catches up after a gap.
                                    nextPointer = dataResponse.getFilePointReg() + blockSize;

                                    // An estimate of the bytes gathered so far: chunks in the open
                                    // block plus verified bytes.
                                    int collected = pointers.size() * blockSize + fileBuffer.size();
                                    if (collected > maxCollectedSize) {
                                        maxCollectedSize = collected;
                                        subscriber.onNext(buffer.array().length);
                                    }
                                } else if (response instanceof UpdateCRCResponse) {
                                    log.info(Constants.LoggingMarker.DEFAULT, "{} - read block complete", operationId);

                                    // Copied and then cleared, so the next block in the same
                                    // stream starts empty while the BlockData keeps its own map
                                    // and groups.
                                    Map<Integer, ByteBuffer> pointersCopy = new HashMap<>(pointers);
                                    pointers.clear();

                                    List<List<Integer>> lostGroupsCopy = new ArrayList<>(lostGroups);
                                    lostGroups.clear();

                                    UpdateCRCResponse crcResponse = (UpdateCRCResponse) response;
                                    // firstPointer is the last chunk received. Example with
                                    // blockSize 128: last chunk at 512 and CRC pointer 896 gives
                                    // 384 > 128, so the group is 512, 640, 768, 896. That includes
                                    // 512 itself, which is read again and overwrites its entry. A
                                    // difference of one block or less adds no group.
                                    int firstPointer = nextPointer - blockSize;
                                    int lastPointer = crcResponse.getFilePointReg();
                                    if (lastPointer - firstPointer > blockSize) {
                                        log.warn("Detected lost poiner at the end");
                                        List<Integer> pointersGroup = new ArrayList<>();
                                        for (int i = firstPointer; i <= lastPointer; i += blockSize) {
                                            log.error("{} - detected lost pointer {} at the end of the block", operationId, i);
                                            pointersGroup.add(i);
                                        }
                                        if (pointersGroup.size() > 0) {
                                            lostGroupsCopy.add(pointersGroup);
                                        }
                                    }
                                    // reread is true exactly when the block has lost groups, which
                                    // tells checkBlock and rereadBlock that the stream is already
                                    // stopped.
                                    BlockData data = new BlockData(
                                            pointersCopy,
                                            crcResponse.getBlockDataCrcHigh(),
                                            crcResponse.getBlockDataCrcLow(),
                                            crcResponse.getBlockLength(),
                                            lostGroupsCopy,
                                            lostGroupsCopy.size() > 0
                                    );

                                    // stopped[0] makes this stream's callbacks drop any chunks
                                    // still arriving. The lost groups are read only after the
                                    // device answers the stop request.
                                    if (lostGroupsCopy.size() > 0) {
                                        log.info(Constants.LoggingMarker.DEFAULT, "{} - this block has {} lost pointers groups. Stop async reading data and re-read pointers", operationId, lostGroupsCopy.size());
                                        stopped[0] = true;
                                        stopReading().subscribe(new CustomFullObserver<StopFileTransferResponse>() {
                                            @Override
                                            public void onNext(StopFileTransferResponse stopFileTransferResponse) {
                                                handleLostPointers(data);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                            }
                                        });
                                    } else {
                                        log.info(Constants.LoggingMarker.DEFAULT, "{} - block has no lost pointers, let's check the block crc", operationId);
                                        checkBlock(data);
                                    }
                                }
                            },
                            throwable -> {
                                // Any stream error cancels the whole operation and is reported
                                // once here; a stop failure during that cancel is only logged.
                                log.warn("{} - received error on async read completion block. Stop readings and report error", operationId);
                                cancel();
                                subscriber.onError(throwable);
                            },
                            () -> {
                                // Completion only logs; what happens next is driven by
                                // UpdateCRCResponse, not by the stream ending.
                                if (stopped[0]) {
                                    log.warn("{} - the operation is stopped due to error but async read completion block is called", operationId);
                                    return;
                                }
                                log.info(Constants.LoggingMarker.DEFAULT, "{} - complete reading file async", operationId);
                            });
        }

        /**
         * Reads the block's lost groups one at a time: each read starts at the group's first
         * pointer and asks for as many chunks as the group holds. When that read completes, the
         * group is removed and this method calls itself again, and once no groups remain the block
         * goes to checkBlock. Every response is cast to FileDataResponse, so a response of any
         * other type throws, and RxJava sends that exception to the error handler.
         */
        final void handleLostPointers(BlockData block) {
            log.info(Constants.LoggingMarker.DEFAULT, "{} - handle lost pointers", operationId);

            if (block.lostPointers.isEmpty()) {
                log.info(Constants.LoggingMarker.DEFAULT, "{} - no lost pointers, going to check block", operationId);
                checkBlock(block);
                return;
            }

            List<Integer> pointersGroup = block.lostPointers.get(0);
            log.info(Constants.LoggingMarker.DEFAULT, "{} - re-read pointers {}", operationId, pointersGroup);

            boolean[] stopped = new boolean[]{false};
            int[] currentPointer = new int[1];
            currentPointer[0] = pointersGroup.get(0);

            this.readSubscription = device
                    .readFile(
                            fileIndex,
                            currentPointer[0],
                            pointersGroup.size(),
                            fileSize,
                            blockSize
                    )
                    .subscribe(response -> {
                                if (cancelled) {
                                    log.warn("{} - the operation is cancelled but sync read progress block is called", operationId);
                                    return;
                                }
                                if (stopped[0]) {
                                    log.warn("{} - the operation is stopped due to error but sync read progress block is called", operationId);
                                    return;
                                }
                                FileDataResponse dataResponse = (FileDataResponse) response;

                                // A re-read must return pointers in exact order. Any difference is
                                // fatal: the operation is cancelled with repeatedPointerError and
                                // not tried again.
                                if (dataResponse.getFilePointReg() != currentPointer[0]) {
                                    stopped[0] = true;
                                    log.error("{} - didn't receive expected file pointer second time. Expected {}, received {}", operationId, currentPointer[0], dataResponse.getFilePointReg());
                                    log.error("{} - stop reading and report error", operationId);
                                    cancel();
                                    subscriber.onError(ReadFileException.repeatedPointerError());
                                    return;
                                }

                                ByteBuffer buffer = ByteBuffer.wrap(dataResponse.readBlock(this.fileSize, this.blockSize));
                                block.pointers.put(dataResponse.getFilePointReg(), buffer);

                                int collected = block.pointers.size() * blockSize + fileBuffer.size();
                                if (collected > maxCollectedSize) {
                                    maxCollectedSize = collected;
                                    subscriber.onNext(buffer.array().length);
                                }

                                // currentPointer moves one block per chunk. If it passes
                                // nextPointer, it carries nextPointer along, so a later
                                // startAsyncRead resumes after the re-read chunks. In the
                                // end-of-block example, the group 512..896 leaves nextPointer at
                                // 1024.
                                currentPointer[0] += blockSize;

                                if (currentPointer[0] > nextPointer) {
                                    nextPointer = currentPointer[0];
                                }
                            },
                            throwable -> {
                                log.warn("{} - received error on sync read completion block. Stop readings and report error", operationId);
                                cancel();
                                subscriber.onError(throwable);
                            },
                            () -> {
                                if (cancelled) {
                                    log.warn("{} - the operation is cancelled but sync read completion block is called", operationId);
                                    return;
                                }
                                if (stopped[0]) {
                                    log.warn("{} - the operation is stopped due to error but sync read completion block is called", operationId);
                                    return;
                                }
                                log.info(Constants.LoggingMarker.DEFAULT, "{} - finished handling lost pointer group {}", operationId, pointersGroup);
                                // List.remove(Object) drops the first group equal to this one,
                                // which is the group just read, since it was taken from index 0.
                                block.lostPointers.remove(pointersGroup);
                                handleLostPointers(block);
                            }
                    );
        }

        /**
         * Resets the pointer and buffer, so a second call starts over from byte 0.
         * maxCollectedSize is not reset, so after a restart no progress is reported until the
         * earlier maximum is passed.
         */
        public void downloadFile(ReadFileSubscriberAdapter<? super Integer> subscriber) {
            log.info(Constants.LoggingMarker.DEFAULT, "{} - begin downloading the file with index {}", operationId, fileIndex);
            this.subscriber = subscriber;

            nextPointer = 0;
            fileBuffer = new ByteArrayOutputStream();

            startAsyncRead();
        }
    }

    /**
     * One closed block: its chunks keyed by pointer, the device's block CRC bytes and length, the
     * lost groups still to read (handleLostPointers removes them as it goes), and whether the
     * stream was stopped for it.
     */
    static class BlockData {
        private Map<Integer, ByteBuffer> pointers;
        private byte crcFirst;
        private byte crcSecond;
        /**
         * Block length in bytes, from the UpdateCRCResponse; checkBlock divides it by blockSize to
         * get the minimum number of chunks.
         */
        private int expectedLength;
        private List<List<Integer>> lostPointers;
        /**
         * When true, the async stream is already stopped for this block, so any further reading
         * has to start it again.
         */
        private boolean reread;

        public BlockData(Map<Integer, ByteBuffer> pointers,
                         byte crcFirst,
                         byte crcSecond,
                         int expectedLength,
                         List<List<Integer>> lostPointers,
                         boolean reread) {
            this.pointers = pointers;
            this.crcFirst = crcFirst;
            this.crcSecond = crcSecond;
            this.expectedLength = expectedLength;
            this.lostPointers = lostPointers;
            this.reread = reread;
        }

        public byte getCrcFirst() {
            return crcFirst;
        }

        public byte getCrcSecond() {
            return crcSecond;
        }
    }
}
