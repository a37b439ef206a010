// Stand-in for the peer service pridalia.ubsi.logger (no registry serves it): keeps the data file's "logs"
// records in an in-memory MongoDB (mongo-java-server, bound to loopback) and hands queries to it as they are.
package pridalia.peers;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.ubsi.logger", tips = "stand-in: run logs in an in-memory MongoDB", version = "1.0.0")
public class Logger {
    private final List<Map<String, Object>> records;
    private MongoServer server;
    private MongoClient client;
    private MongoCollection<Document> logs;

    public Logger(Map<String, Object> data) {
        records = Data.list(data, "logs");
    }

    @USInit
    public void init(ServiceContext ctx) {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        client = MongoClients.create(server.getConnectionString());
        logs = client.getDatabase("logger").getCollection("logs");
        for (Map<String, Object> record : records)
            logs.insertOne(new Document(record));
    }

    @USClose
    public void close(ServiceContext ctx) {
        client.close();
        server.shutdownNow();
    }

    @USEntry
    public long count(ServiceContext ctx, String filterId, Map<String, Object> query) {
        return logs.countDocuments(new Document(query));
    }

    /** sort comes as ["field", 1|-1, ...]; skip and limit 0 mean all */
    @USEntry
    public List<Document> find(ServiceContext ctx, String filterId, Map<String, Object> query, List<Object> sort,
                               int skip, int limit, Map<String, Object> fields) {
        Document order = new Document();
        for (int i = 0; sort != null && i + 1 < sort.size(); i += 2)
            order.append((String) sort.get(i), ((Number) sort.get(i + 1)).intValue());
        List<Document> res = logs.find(new Document(query)).sort(order).skip(skip).limit(limit)
                .projection(fields == null ? null : new Document(fields)).into(new ArrayList<>());
        res.forEach(record -> record.remove("_id"));
        return res;
    }

    @USEntry
    public List<Document> aggregate(ServiceContext ctx, String filterId, List<Map<String, Object>> pipeline) {
        List<Document> stages = new ArrayList<>();
        pipeline.forEach(stage -> stages.add(new Document(stage)));
        return logs.aggregate(stages).into(new ArrayList<>());
    }
}
