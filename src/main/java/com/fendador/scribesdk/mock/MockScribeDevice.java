/*
 * Stands in for a Scribe device by answering readFile and stopFileTransfer with packets built from
 * a local test file rather than from hardware. readFile cuts the file into 16-byte packets grouped
 * into blocks, emits each packet as a parsed response, and follows each block with a CRC packet.
 * The chosen test case decides which packets are withheld and whether the CRC or final checksum is
 * made to fail. The missPending flag is shared between calls: it starts true, so the first read
 * misses packets, and for most cases it is cleared after the first miss so a repeated read
 * delivers everything.
 */
package com.fendador.scribesdk.mock;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.fendador.scribesdk.ByteUtils;
import com.fendador.scribesdk.command.ScribeResponse;
import com.fendador.scribesdk.command.StopFileTransferResponse;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MockScribeDevice extends ScribeDevice {
    /**
     * Each case picks which packets are skipped, whether a block's CRC packet carries fixed values
     * instead of the computed CRC, and whether the stop-transfer reply carries the computed file
     * checksum.
     */
    public enum ReadDataTestCase {
        MOCK_READ_DATA_CASE_OK,
        MOCK_READ_DATA_CASE_OK_MISS_PACKETS,
        MOCK_READ_DATA_CASE_OK_MISS_PACKETS_LAST_BLOCK,
        MOCK_READ_DATA_CASE_OK_MISS_PACKETS_FAIL_BLOCK_CRC_CHECK,
        MOCK_READ_DATA_CASE_OK_FAIL_BLOCK_CRC_CHECK,
        MOCK_READ_DATA_CASE_FAILURE_MISS_PACKETS_TWICE,
        MOCK_READ_DATA_CASE_FAILURE_FAIL_FILE_INTEGRITY_CHECK
    }

    private ReadDataTestCase testCase;
    private File testFile;
    /**
     * While true, the current test case may skip packets. Skipping clears it unless the case is
     * meant to keep failing, and a block whose CRC packet is sent with fixed values also clears
     * it.
     */
    private boolean missPending;

    /**
     * Offset is where reading starts; a packet count of zero means read to the end of the file,
     * and blockToRead is copied into each CRC packet's block-count field.
     */
    private void emitReadDataResponses(final int offset, final int numberOfPacketsInBlock, final int blockToRead, final ObservableEmitter<ScribeResponse> emitter) throws Exception {
        if (testFile != null) {
            final int numberOfBytesInPacket = 16;

            List<List<MockPacketCreator.MockDataPacket>> packetBlocks = new ArrayList<>();
            List<MockPacketCreator.MockDataPacket> packetBlock = new ArrayList<>();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            boolean skipPacket = false;

            byte[] fileBytes;

            try {
                fileBytes = ByteUtils.readFile(testFile);
            } catch (IOException e) {
                emitter.onError(new Exception("Cannot read file"));
                return;
            }

            // 0 means the packet count is derived from the file size
            int packetsInBlock = numberOfPacketsInBlock;
            if (numberOfPacketsInBlock == 0) {
                // Rounded up: a 100-byte file gives 7 packets.
                packetsInBlock = ((fileBytes.length + numberOfBytesInPacket - 1) / numberOfBytesInPacket);
            }

            // Every packet records the offset of its first byte; the offset grows by 16 per
            // packet, so from offset 0 the packets start at 0, 16, 32 and so on.
            int currentOffset = offset;

            for (int i = offset; i < fileBytes.length; ++i) {
                stream.write(fileBytes[i]);

                // A packet is closed at 16 bytes, or early at the last byte of the file, so the
                // final packet may be short.
                if (stream.toByteArray().length == numberOfBytesInPacket || i + 1 == fileBytes.length) {
                    packetBlock.add(new MockPacketCreator.MockDataPacket(currentOffset, stream.toByteArray()));
                    stream = new ByteArrayOutputStream();

                    currentOffset = currentOffset + numberOfBytesInPacket;

                    // An explicit packet count ends reading once that many packets exist.
                    // Otherwise blocks hold at most 64 packets: a 2048-byte file gives a derived
                    // count of 128 and is split into two blocks of 64.
                    if (packetsInBlock == packetBlock.size()) {
                        packetBlocks.add(new ArrayList<>(packetBlock));
                        packetBlock.clear();
                        break;
                    } else if (packetBlock.size() == 64 || i + 1 == fileBytes.length) {
                        packetBlocks.add(new ArrayList<>(packetBlock));
                        packetBlock.clear();
                    }
                }
            }

            int missedPacketIndex;
            int blockCount = packetBlocks.size();

            // With two or more blocks the middle-packet miss falls in the second-to-last block;
            // with a single block it falls in that block.
            if (blockCount == 1) {
                missedPacketIndex = 0;
            } else {
                missedPacketIndex = blockCount - 2;
            }

            for (int i = 0; i < packetBlocks.size(); ++i) {
                if (emitter.isDisposed()) {
                    return;
                }

                List<MockPacketCreator.MockDataPacket> block = packetBlocks.get(i);

                final ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                for (int j = 0; j < block.size(); ++j) {
                    if (emitter.isDisposed()) {
                        return;
                    }

                    if (missPending) {
                        if (testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS) {
                            if (i == missedPacketIndex && j == block.size() / 2) {
                                skipPacket = true;
                            }
                        } else if (testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS_LAST_BLOCK) {
                            if (i == blockCount - 1 && j == block.size() / 2) {
                                skipPacket = true;
                            }
                        } else if (testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_FAILURE_MISS_PACKETS_TWICE) {
                            if (i == blockCount - 1 && (j == 0 ||
                                    j == 1 || (j == 2 && numberOfPacketsInBlock == 0))) {
                                skipPacket = true;
                            }
                        } else if (testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS_FAIL_BLOCK_CRC_CHECK) {
                            if (i == 0 && j == 5) {
                                skipPacket = true;
                            }
                        }
                    }

                    final MockPacketCreator.MockDataPacket packet = block.get(j);

                    if (skipPacket) {
                        skipPacket = false;
                        // Only the two cases meant to fail again keep missPending set; the others
                        // miss one packet and then deliver everything on the next read.
                        missPending = (testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_FAILURE_MISS_PACKETS_TWICE || testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS_FAIL_BLOCK_CRC_CHECK);

                        try {
                            // The skipped packet's bytes still go into the block buffer, so the
                            // block CRC covers the full block while the receiver is missing part
                            // of it.
                            stream1.write(packet.getData());
                        } catch (IOException e) {
                            emitter.onError(new Exception("Cannot write block data"));
                            return;
                        }
                    } else {
                        ByteBuffer byteBuffer = MockPacketCreator.createFileDataPacket(packet.getOffset(), packet.getData());
                        emitter.onNext(ScribeResponse.parse(new Protocol("2.5"), byteBuffer.array(), this));

                        try {
                            stream1.write(packet.getData());
                        } catch (IOException e) {
                            emitter.onError(new Exception("Cannot write block data"));
                            return;
                        }
                    }
                }

                // When an explicit packet count was given, the last block is followed by
                // completion and no CRC packet.
                if (numberOfPacketsInBlock != 0 && i == packetBlocks.size() - 1) {
                    emitter.onComplete();
                    return;
                } else {
                    boolean fail = (testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_OK_FAIL_BLOCK_CRC_CHECK ||
                            testCase == ReadDataTestCase.MOCK_READ_DATA_CASE_OK_MISS_PACKETS_FAIL_BLOCK_CRC_CHECK);
                    ByteBuffer byteBuffer;

                    // Both CRC-failure cases send fixed values in place of the CRC on the first
                    // block while missPending holds, then clear the flag so later blocks carry the
                    // real CRC.
                    if (fail && missPending) {
                        byteBuffer = MockPacketCreator.createBlockUpdatePacket(1008);
                        missPending = false;
                    } else {
                        // The CRC is computed over every byte of the block, including any packet
                        // that was skipped.
                        byteBuffer = MockPacketCreator.createUpdateCrcPacket(stream1.toByteArray(), blockToRead, 0);
                    }

                    emitter.onNext(ScribeResponse.parse(new Protocol("2.5"), byteBuffer.array(), this));
                }
            }
        } else {
            emitter.onError(new Exception("No test file"));
            return;
        }
        emitter.onComplete();
    }

    private void emitStopTransferResponse(ObservableEmitter<StopFileTransferResponse> emitter) throws Exception {
        if (testFile != null) {
            byte[] fileBytes;

            try {
                fileBytes = ByteUtils.readFile(testFile);
            } catch (IOException e) {
                emitter.onError(new Exception("Cannot read file"));
                return;
            }

            // Every case except the integrity-failure case gets the file checksum; that case gets
            // a packet with a fixed value instead.
            if (testCase != ReadDataTestCase.MOCK_READ_DATA_CASE_FAILURE_FAIL_FILE_INTEGRITY_CHECK) {
                byte[] bytes = MockPacketCreator.createStopTransferChecksumPacket(fileBytes).array();
                StopFileTransferResponse response = (StopFileTransferResponse) ScribeResponse.parse(new Protocol("2.5"), bytes, this);
                emitter.onNext(response);
                emitter.onComplete();
            } else {
                byte[] bytes = MockPacketCreator.createStopTransferPacket().array();
                StopFileTransferResponse response = (StopFileTransferResponse) ScribeResponse.parse(new Protocol("2.5"), bytes, this);
                emitter.onNext(response);
                emitter.onComplete();
            }
        } else {
            emitter.onError(new Exception("No test file"));
        }
    }


    @Override
    public Observable<ScribeResponse> readFile(int pageNo, int startOffset, int endOffset, int blockToRead, int itemsOnRange) {
        // endOffset is passed as the packet count, and pageNo and itemsOnRange are not used; the
        // file is read again on each subscription.
        return Observable.create(emitter -> emitReadDataResponses(startOffset, endOffset, blockToRead, emitter));
    }

    @Override
    public Observable<StopFileTransferResponse> stopFileTransfer() {
        return Observable.create(emitter -> emitStopTransferResponse(emitter));
    }

    protected MockScribeDevice() {
        super((String) null, (String) null);
    }

    /**
     * missPending starts true, so the first readFile call applies the test case's packet misses.
     */
    public MockScribeDevice(ReadDataTestCase testCase, File testFile) {
        this();
        this.testCase = testCase;
        this.testFile = testFile;
        this.missPending = true;
    }
}
