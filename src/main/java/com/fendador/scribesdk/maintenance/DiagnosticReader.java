package com.fendador.scribesdk.maintenance;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.fendador.scribesdk.command.PerformDiagnosticsResponse;
import com.fendador.scribesdk.command.ReadDiagnosticsResponse;
import com.fendador.scribesdk.model.ScribeDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import io.reactivex.schedulers.Schedulers;

/**
 * This class reads diagnostics data from the device.
 * <br>
 * The blocks of diagnostics data are read by issuing ReadDiagnostics commands
 * until all the diagnostic-output blocks are read.
 */
public class DiagnosticReader {
    private final ScribeDevice device;
    private final PerformDiagnosticsResponse performResponse;

    /**
     * Read progress is kept on the instance; readDiagnostics resets only nextOffset.
     */
    private int nextOffset = 0, totalLength = 0;

    public DiagnosticReader(final ScribeDevice device,
                            final PerformDiagnosticsResponse performResponse) {
        this.device = device;
        this.performResponse = performResponse;
    }

    private void readAllBlocks(final ByteArrayOutputStream output,
                               final ObservableEmitter<String> emitter) throws Exception {
        //all diagnostic data blocks must be read:
        do {
            //read the next block of diagnostics data:
            final ReadDiagnosticsResponse readResponse =
                    device.readDiagnostics(nextOffset).blockingFirst();

            //append the read block to the accumulating array:
            output.write(readResponse.getData2());

            //advance for the next block:
            nextOffset = readResponse.getVersionMinor() + 1;
            // The minor field is taken as the last offset read and the major field as the total
            // length. For example, minor 9 and major 20 give a next offset of 10, so reading
            // continues. At least one block is always read, even when the total is 0.
            totalLength = readResponse.getVersionMajor();
        } while (nextOffset < totalLength);

        //all blocks have been read
        emitter.onNext(new String(output.toByteArray(), StandardCharsets.UTF_8));
        //complete the observable:
        emitter.onComplete();
    }

    public Observable<String> readDiagnostics() {
        return Observable.create((ObservableEmitter<String> emitter) -> {
            try {
                synchronized (DiagnosticReader.this) {
                    //assume no data has been read
                    nextOffset = 0;

                    // One buffer per subscription; every block is appended to it before the single
                    // UTF-8 decode.
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    readAllBlocks(output, emitter);
                }
            } catch (Throwable t) {
                emitter.onError(t);
            }
        }).subscribeOn(Schedulers.io());
    }
}
