/*
 * Runs queued ScribeCommand objects against one BluetoothGatt one at a time on a single background
 * thread. execute() appends to a deque and starts commandRunner if no run is in progress. The
 * runner takes each command and calls its execute(gatt). For commands that use a write response,
 * it then blocks on a condition until a GATT callback method signals it or 10 seconds pass, and
 * then calls onComplete. Whoever owns the GATT callback must forward the characteristic and
 * descriptor read/write callbacks here, because they are the only way a waiting command is
 * released early. Instances come only from create(), which first checks that the Scribe service
 * and characteristic exist.
 */
package com.fendador.scribesdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.fendador.scribesdk.command.ScribeCommand;
import com.fendador.scribesdk.command.ScribeDataCommand;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Serializes the execution of Bluetooth commands that write to a GATT characteristic.
 * <p>
 * This class queues up the GATT writes and triggers them one at a time.
 */
public class BluetoothCommandExecutor {

    private static final Logger logger = LoggerFactory.getLogger(BluetoothCommandExecutor.class);

    private BluetoothGatt gatt;
    /**
     * A single-thread executor runs submitted commandRunner tasks one after another, so two loops
     * never drain the queue at the same time, even if the runner is submitted more than once.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private LinkedBlockingDeque<ScribeCommand> commandQueue = new LinkedBlockingDeque<>();
    private Lock lock;
    private Condition responseCondition;
    /**
     * Set and cleared only by the runner while it holds lock, and read by signalResponse under the
     * same lock, so a signal goes out only while a command is waiting.
     */
    private boolean awaitingResponse;
    /**
     * Volatile because execute() reads it on the caller's thread while the runner thread writes
     * it.
     */
    private volatile boolean executing;
    private String deviceAddress;

    private final Runnable commandRunner = new Runnable() {
        @Override
        public void run() {
            try {
                executing = true;
                while (!commandQueue.isEmpty()) {
                    // The lock stays held from execute(gatt) until await releases it. A GATT
                    // callback that arrives early therefore blocks in signalResponse until the
                    // runner is waiting and awaitingResponse is true. Without this, the signal
                    // could be lost and the command would sit out the full timeout.
                    lock.lockInterruptibly();
                    try {

                        // take() does not block here, because the runner is the only consumer and
                        // it has just seen the queue as non-empty.
                        ScribeCommand command = commandQueue.take();
                        if (command instanceof ScribeDataCommand) {
                            ScribeDataCommand dataCommand = (ScribeDataCommand) command;
                            logger.info(Constants.LoggingMarker.rsdkMarker, "{}: Sending command <{}> to characteristic {}", deviceAddress, ByteUtils.toHexString(dataCommand.getPayload()), command.getCharUuid());
                        }
                        else {
                            logger.info(Constants.LoggingMarker.rsdkMarker, "{}: Sending command {} : {} ", deviceAddress, command.getClass().getSimpleName(), command.getCharUuid());
                        }

                        // On a false return the command gets no wait and no onComplete, and the
                        // loop moves on to the next queued command.
                        if (!command.execute(gatt)) {
                            logger.error("Error executing bluetooth command: " + command.toString() + command);
                            continue;
                        }

                        if (command.usesWriteResponse()) {

                            // if we are expecting a write response - from writing to a characteristic - wait here
                            // up to 10 seconds.
                            awaitingResponse = true;
                            // await releases the lock while waiting and returns on a signal or
                            // after 10000 ms; its result is not checked, so a timeout also falls
                            // through to onComplete.
                            responseCondition.await(10000, TimeUnit.MILLISECONDS);
                            awaitingResponse = false;

                        }
                        command.onComplete();


                    }
                    finally {
                        lock.unlock();
                    }


                }
                executing = false;
                // Covers a command added after the loop's last isEmpty check but while executing
                // was still true, when execute() would not have submitted the runner; resubmitting
                // makes sure that command still runs.
                if (!commandQueue.isEmpty()) {
                    executor.execute(this);
                }
            }
            catch (final InterruptedException e) {
                // An interrupt ends this run; commands left in the queue wait until a later
                // execute() call starts the runner again.
                logger.error("error setting value",e);
            }
            finally {
                executing = false;
            }

        }
    };

    private BluetoothCommandExecutor(String deviceAddress) {
        this.deviceAddress = deviceAddress;
        this.lock = new ReentrantLock();
        this.responseCondition = lock.newCondition();

    }

    /**
     * The GATT must already have discovered its services, or getService finds nothing. If either
     * the Scribe service or its characteristic is missing, the GATT is disconnected and the
     * exception is thrown instead of returning an executor.
     */
    public static BluetoothCommandExecutor create(final BluetoothGatt gatt, final ScribeDevice device) throws BluetoothServiceNotFoundException {
        BluetoothCommandExecutor executor = new BluetoothCommandExecutor(device.getAddress());
        executor.setGatt(gatt);

        BluetoothGattService service = gatt.getService(Constants.scribeServiceUuid);
        if (service == null) {
            gatt.disconnect();
            throw new BluetoothServiceNotFoundException("No Scribe Data GATT service found with UUID", Constants.scribeServiceUuid);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.scribeCharacteristicUuid);
        if (characteristic == null) {
            gatt.disconnect();
            throw new BluetoothServiceNotFoundException("No Scribe Data Characteristic found with UUID", Constants.scribeCharacteristicUuid);
        }

        return executor;
    }


    private void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;

    }

    private void signalResponse() {

            lock.lock();
            try {
                // A callback that arrives while no command is waiting does nothing.
                if (awaitingResponse) {
                    responseCondition.signal();
                }
            } finally {
                lock.unlock();
            }

    }

    /**
     * None of the four callbacks checks the characteristic, descriptor or status; any of them
     * releases the waiting command.
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        signalResponse();
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        signalResponse();
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
        signalResponse();
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        logger.debug("onDescriptorWrite");
        signalResponse();
    }

    /**
     * Add {@link ScribeCommand} to the queue. It will be executed later.
     *
     * @param command {@link ScribeCommand}
     */
    public void execute(ScribeCommand command, ScribeDevice device) {
        logger.info(Constants.LoggingMarker.rsdkMarker, "{}: adding command to the queue: {}", device.getAddress(), command.toString());
        commandQueue.add(command);
        // Starts the runner only when none is running; a command added during a run is picked up
        // by that run's loop.
        if (!this.executing) {
            executor.execute(commandRunner);
        }

    }

}
