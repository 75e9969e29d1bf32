package canvasops;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the records that a RecordingCanvas writes, in the order they were written. The caller
 * creates it, hands it to the canvas and reads the records back through getRecords().
 */
public class OpRecorder {
    private final List<RecordWriter> records = new ArrayList<>();

    /**
     * Adds a record of op with no params.
     */
    public void record(CanvasOp op) {
        recordWith(op, (RecordWriter record) -> {
        });
    }

    /**
     * Adds one record of op whose params are the ones that writer puts on it.
     */
    public void recordWith(CanvasOp op, Consumer<RecordWriter> writer) {
        RecordWriter record = new RecordWriter(op);
        writer.accept(record);
        records.add(record);
    }

    public List<RecordWriter> getRecords() {
        return Collections.unmodifiableList(records);
    }
}
