// The page side of the `polar` bridge. The app injects its native object as window.polar
// (PolarJsBridge); this script keeps that object and puts a plain JS `polar` in its place.
// Calls that answer later take a callback; the app answers through window.polar.<name>Response
// (callback id, result), which calls the callback that was kept under that id.
(function () {
    var native = window.polar;
    if (!native || native.__isPolarJs) return;

    var callbacks = {};
    var nextId = 1;

    function keep(callback) {
        var id = "cb" + (nextId++);
        callbacks[id] = callback;
        return id;
    }

    function answer(id, result) {
        var callback = callbacks[id];
        delete callbacks[id];
        if (typeof callback === "function") callback(result);
    }

    var polar = {
        __isPolarJs: true,
        native: native,

        getPlatform: function () { return native.getPlatform(); },

        // data in the scopes "publication", "chapter", "chunk", "page" and "blob"
        setData: function (scope, key, value) { native.setData(scope, key, String(value)); },
        delData: function (scope, key) { native.delData(scope, key); },
        getData: function (scope, key, callback) { native.nativeGetData(scope, key, keep(callback)); },
        listData: function (scope, prefix, callback) { native.nativeListData(scope, prefix, keep(callback)); },

        // stored texts
        saveLocalText: function (id, value) { native.saveLocalText(id, value); },
        saveSyncedText: function (id, value) { native.saveSyncedText(id, value); },
        listTexts: function (prefix, callback) { native.nativeListTexts(prefix, keep(callback)); },
        loadTexts: function (ids, callback) { native.nativeLoadTexts(JSON.stringify(ids), keep(callback)); },

        // scores, tasks and self-evaluation
        getQuizScores: function (ids, callback) { native.nativeGetQuizScores(JSON.stringify(ids), keep(callback)); },
        getTaskStatuses: function (ids, callback) { native.nativeGetTaskStatuses(JSON.stringify(ids), keep(callback)); },
        markTaskAsDone: function () { native.markTaskAsDone(); },
        recordAssessment: function (a, b) { native.recordAssessment(a, b); },
        recordSelfEvaluationResponse: function (n, score) { native.recordSelfEvaluationResponse(n, score); },
        retrieveSelfEvaluationResponses: function (callback) { native.nativeRetrieveSelfEvaluationResponses(keep(callback)); },

        // audio
        playAudio: function (id) { native.playAudio(id); },
        cancelAudio: function () { native.cancelAudio(); },
        prepareLongAudio: function (id, callback) { native.nativePrepareLongAudio(id, keep(callback)); },
        playLongAudioFrom: function (token, position) { native.nativePlayLongAudioFrom(token, position); },
        continueLongAudio: function (token) { native.nativeContinueLongAudio(token); },
        pauseLongAudio: function (token) { native.pauseLongAudio(token); },
        releaseLongAudio: function (token) { native.nativeReleaseLongAudio(token); },
        queryLongAudioState: function (token) { return JSON.parse(native.nativeQueryLongAudioState(token)); },

        // recording
        recordingIsImplemented: function () { return native.recordingIsImplemented(); },
        recordingIsAvailable: function (name, callback) { native.nativeRecordingIsAvailable(name, keep(callback)); },
        startRecording: function (name) { native.startRecording(name); },
        stopRecording: function () { native.stopRecording(); },
        cancelRecording: function () { native.cancelRecording(); },
        playRecording: function (name) { native.playRecording(name); },

        // blob screen
        showButton: function (name) { native.showButton(name); },
        hideButton: function (name) { native.hideButton(name); },
        highlightButton: function (name, on) { native.highlightButton(name, !!on); },
        showCaption: function (text) { native.showCaption(text); },
        setPositionCount: function (n) { native.setPositionCount(n); },
        setCurrentPosition: function (i) { native.setCurrentPosition(i); },
        saveState: function (state) { native.saveState(state); },
        loadState: function () { return native.loadState(); },
        closeBlob: function () { native.closeBlob(); },
        restartBlob: function () { native.restartBlob(); },

        supportsCustomTabUrls: function () { return native.supportsCustomTabUrls(); },

        // answers from the app
        getDataResponse: answer,
        listDataResponse: answer,
        listTextsResponse: answer,
        getQuizScoresResponse: answer,
        getTaskStatusesResponse: answer,
        prepareLongAudioResponse: answer,
        recordingIsAvailableResponse: answer,
        retrieveSelfEvaluationJS: answer
    };

    window.polar = polar;
})();
