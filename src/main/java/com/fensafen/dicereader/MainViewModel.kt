/*
 * Runs a dice-reading session. The user pairs with a relay using a six-digit code, then answers
 * each roll request with die values that are typed by hand or read from numbers detected by the
 * camera. DiceRelayClient listener callbacks move the screen from PAIRING to WAITING to ROLLING
 * through one StateFlow. onRollRequested resets the per-roll detection fields. onDetectedNumbers
 * then feeds each frame into per-die vote tallies and a whole-set streak, and it calls onSubmit
 * once every die is locked. The submitted values become stale numbers, and on the next roll they
 * must leave the frame before scanning starts again.
 */
package com.fensafen.dicereader

import android.app.Application
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    enum class Screen { PAIRING, WAITING, ROLLING }

    data class UiState(
        val screen: Screen = Screen.PAIRING,
        val code: String = "",
        val isConnecting: Boolean = false,
        val errorMessage: String? = null,
        val rollLabel: String = "",
        val dice: List<DiceRelayClient.DieRequest> = emptyList(),
        val values: List<String> = emptyList(),
        val disconnectReason: String? = null,
        val detectionStatus: String = ""  // shown during ROLLING
    )

    /**
     * Every update copies the current UiState, so fields that a call does not name keep their
     * previous values.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var relayClient: DiceRelayClient? = null

    // ── Detection state ───────────────────────────────────────────────────────

    private val vibrator = application.getSystemService(android.content.Context.VIBRATOR_SERVICE) as? Vibrator

    // Per-die vote tally: die index → (read value → vote count)
    private var _dieVotes = mutableListOf<MutableMap<Int, Int>>()
    // Locked dice: _dieLocked[i] = true means die i is done
    private var _dieLocked = BooleanArray(0)
    /**
     * All three per-die structures are indexed by the die's position in the roll request and are
     * resized only in onRollRequested. A _lockedValues entry means something only while the
     * matching _dieLocked entry is true.
     */
    private var _lockedValues = IntArray(0)

    // How many votes a value needs before its die locks
    private val LOCK_VOTES = 3
    // Margin the winner needs over the runner-up
    private val LEAD_MARGIN = 2

    // Whole-set reading tracking (fallback: the same full reading on consecutive frames)
    private var _lastMatched: List<Int>? = null
    /**
     * Counts consecutive frames that produced the identical full reading. PERFECT_STREAK of them
     * lock every remaining die at once.
     */
    private var _perfectStreak = 0
    private val PERFECT_STREAK = 3

    // Stale-number guard: set when all dice lock, cleared once the old numbers have left the frame
    private var _staleNumbers: Set<Int> = emptySet()
    /**
     * Set when a roll request arrives while stale numbers remain, which holds only after an
     * automatic submit.
     */
    private var _clearingPhase = false
    private var _clearFrameCount = 0
    private val CLEAR_FRAMES = 3  // consecutive frames with few old numbers → treated as cleared

    // ── Pairing ───────────────────────────────────────────────────────────────

    fun onCodeChanged(newCode: String) {
        // Non-digits are stripped and the rest is cut to six, so a pasted "12-34 56 7" becomes
        // "123456".
        val digits = newCode.filter { it.isDigit() }
        _state.value = _state.value.copy(code = digits.take(6), errorMessage = null)
    }

    fun onConnect() {
        val code = _state.value.code
        if (code.length != 6) {
            _state.value = _state.value.copy(errorMessage = "Enter a 6-digit code")
            return
        }

        _state.value = _state.value.copy(isConnecting = true, errorMessage = null, disconnectReason = null)

        // The client is created fresh for each connect attempt, and its callbacks only rewrite
        // _state.
        val client = DiceRelayClient(object : DiceRelayClient.Listener {
            override fun onStateChanged(state: DiceRelayClient.State) {
                when (state) {
                    DiceRelayClient.State.CONNECTING ->
                        _state.value = _state.value.copy(isConnecting = true)
                    DiceRelayClient.State.PAIRED ->
                        _state.value = _state.value.copy(screen = Screen.WAITING, isConnecting = false,
                            errorMessage = null, dice = emptyList(), values = emptyList())
                    DiceRelayClient.State.DISCONNECTED ->
                        _state.value = _state.value.copy(screen = Screen.PAIRING, isConnecting = false)
                    // The ROLL_REQUESTED state needs no change here because onRollRequested does
                    // all of the roll setup.
                    DiceRelayClient.State.ROLL_REQUESTED -> Unit
                }
            }

            override fun onRollRequested(request: DiceRelayClient.RollRequest) {
                val size = request.dice.size
                // Votes, locks and the streak from the previous roll are discarded so that they
                // cannot carry over into the new dice set.
                _dieVotes = MutableList(size) { mutableMapOf() }
                _dieLocked = BooleanArray(size)
                _lockedValues = IntArray(size)
                _lastMatched = null
                _perfectStreak = 0
                // If we still have numbers from the previous roll, enter clearing phase
                _clearingPhase = _staleNumbers.isNotEmpty()
                _clearFrameCount = 0

                _state.value = _state.value.copy(
                    screen = Screen.ROLLING,
                    rollLabel = request.label,
                    dice = request.dice,
                    values = List(size) { "" },
                    detectionStatus = if (_clearingPhase) "Pick up dice and roll ${request.label}" else "Point camera at dice"
                )
                vibrateAlert()
            }

            override fun onError(message: String) {
                _state.value = _state.value.copy(isConnecting = false, errorMessage = message)
            }

            override fun onDisconnected(reason: String) {
                _state.value = _state.value.copy(
                    screen = Screen.PAIRING, isConnecting = false, disconnectReason = reason
                )
            }
        })

        // Stored before connect, so onDisconnect and onCleared can reach a client that is still
        // connecting.
        relayClient = client
        client.connect(code)
    }

    fun onDisconnect() {
        relayClient?.disconnect()
        relayClient = null
        // Resets everything to defaults, which also empties the code and returns to PAIRING.
        _state.value = UiState()
    }

    // ── Rolling ───────────────────────────────────────────────────────────────

    fun onDieValueChanged(index: Int, value: String) {
        val clean = value.filter { it.isDigit() }
        val newValues = _state.value.values.toMutableList()
        // An out-of-range index is ignored, but the state is still republished.
        if (index in newValues.indices) newValues[index] = clean
        _state.value = _state.value.copy(values = newValues)
    }

    /**
     * Each value must parse and lie in 1..sides. For a d6, "7", "0" and "" all fail.
     */
    fun allValuesValid(): Boolean {
        val s = _state.value
        return s.values.size == s.dice.size &&
            s.values.zip(s.dice).all { (v, d) ->
                val n = v.toIntOrNull(); n != null && n in 1..d.sides
            }
    }

    fun onSubmit() {
        if (!allValuesValid()) return
        // toInt cannot fail here because allValuesValid has already parsed every value.
        relayClient?.sendResults(_state.value.values.map { it.toInt() })
        vibrateConfirm()
    }

    // ── Vibration ─────────────────────────────────────────────────────────────

    private fun vibrateAlert() {
        try {
            // The pattern waits 0 ms, vibrates 150 ms, pauses 100 ms and vibrates 150 ms again. A
            // repeat index of -1 plays it once, and any exception is swallowed so that haptics
            // never break the flow.
            vibrator?.vibrate(VibrationEffect.createWaveform(
                longArrayOf(0, 150, 100, 150), -1
            ))
        } catch (_: Exception) {}
    }

    private fun vibrateConfirm() {
        try {
            vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    // ── Auto-detection ────────────────────────────────────────────────────────

    fun onDetectedNumbers(numbers: List<Int>) {
        val s = _state.value
        // Frames that arrive outside ROLLING, or with no dice, are dropped.
        if (s.screen != Screen.ROLLING || s.dice.isEmpty()) return

        // ── Clearing phase: wait for old numbers to leave frame ───────────────
        if (_clearingPhase) {
            if (_staleNumbers.isNotEmpty()) {
                val seen = numbers.toSet()
                // This is the share of stale numbers still visible. For stale {3,5}, the frame
                // [5,2] gives 0.5, which resets the count, and the frame [2] gives 0, which counts
                // toward the three clear frames. Locked values 4,4 collapse to {4}.
                val overlap = _staleNumbers.count { it in seen }.toFloat() / _staleNumbers.size
                if (overlap < 0.4f) {
                    _clearFrameCount++
                    if (_clearFrameCount >= CLEAR_FRAMES) {
                        _clearingPhase = false
                        _staleNumbers = emptySet()
                        _clearFrameCount = 0
                        _state.value = s.copy(detectionStatus = "Scanning for ${s.rollLabel}…")
                    } else {
                        _state.value = s.copy(detectionStatus = "Clearing… roll ${s.rollLabel}")
                    }
                } else {
                    _clearFrameCount = 0
                    _state.value = s.copy(detectionStatus = "Pick up dice and roll ${s.rollLabel}")
                }
                return
            }
            // With nothing stale, the phase ends and the same frame falls through to normal
            // scanning.
            _clearingPhase = false
        }

        // Only attempt to match against unlocked dice
        val unlockedIndices = s.dice.indices.filter { !_dieLocked[it] }
        if (unlockedIndices.isEmpty()) return

        val unlockedDice = unlockedIndices.map { s.dice[it] }

        val unlockedResult = matchToDicePartial(numbers, unlockedDice)

        // Cast votes for unlocked dice
        for ((localIdx, number) in unlockedResult) {
            val globalDieIdx = unlockedIndices[localIdx]
            // A die gets at most one vote per frame, because matchToDicePartial gives each die a
            // single number.
            _dieVotes[globalDieIdx][number] = (_dieVotes[globalDieIdx][number] ?: 0) + 1
            val votes = _dieVotes[globalDieIdx]
            val sorted = votes.entries.sortedByDescending { it.value }
            val winnerVotes = sorted[0].value
            val runnerVotes = if (sorted.size > 1) sorted[1].value else 0
            // For example, {4:3, 2:1} locks on 4 because it has 3 votes and a lead of 2, while
            // {4:3, 2:2} keeps waiting.
            if (winnerVotes >= LOCK_VOTES && (winnerVotes - runnerVotes) >= LEAD_MARGIN) {
                _dieLocked[globalDieIdx] = true
                _lockedValues[globalDieIdx] = sorted[0].key
                vibrateConfirm()
            }
        }

        // Whole-set perfect reading fallback (catches cases where per-die votes stall)
        // Build full result by combining locked values with current unlocked results
        val fullResult = (0 until s.dice.size).map { i ->
            if (_dieLocked[i]) _lockedValues[i]
            else {
                // Find which local index this unlocked die maps to
                val localIdx = unlockedIndices.indexOf(i)
                // -1 marks an unmatched die, and the check below can use it because matched values
                // are always at least 1.
                if (localIdx >= 0 && unlockedResult.containsKey(localIdx)) unlockedResult[localIdx]!!
                else -1
            }
        }

        if (fullResult.all { it >= 0 }) {
            // The whole-set check compares the full reading, locked values included, against the
            // reading from the previous frame.
            if (fullResult == _lastMatched) {
                _perfectStreak++
                if (_perfectStreak >= PERFECT_STREAK) {
                    // Lock all dice at once
                    for (i in s.dice.indices) {
                        if (!_dieLocked[i]) {
                            _dieLocked[i] = true
                            _lockedValues[i] = fullResult[i]
                        }
                    }
                }
            } else {
                _lastMatched = fullResult
                // A new reading counts as the first frame of its streak, so two more identical
                // frames make 3.
                _perfectStreak = 1
            }
        } else {
            _lastMatched = null
            _perfectStreak = 0
        }

        // Build display values and status
        val lockedCount = _dieLocked.count { it }
        val totalCount = s.dice.size
        // Unlocked dice keep whatever the state already had, either a manual entry or "".
        val displayValues = (0 until totalCount).map { i ->
            if (_dieLocked[i]) _lockedValues[i].toString() else s.values[i]
        }

        val statusParts = mutableListOf<String>()
        if (lockedCount > 0) statusParts.add("$lockedCount/$totalCount locked")
        // For example, one of three dice locked with four numbers seen gives "1/3 locked · 4
        // seen".
        if (numbers.isNotEmpty()) statusParts.add("${numbers.size} seen")
        else statusParts.add("scanning…")
        val status = statusParts.joinToString(" · ")

        // All locked → submit
        if (lockedCount == totalCount) {
            // Arm stale-number guard before submitting
            _staleNumbers = _lockedValues.toSet()
            // The locked values are published before onSubmit, so allValuesValid checks them. They
            // pass because matching only assigns numbers in 1..sides.
            _state.value = s.copy(values = _lockedValues.map { v -> v.toString() }, detectionStatus = "✓ Submitting…")
            onSubmit()
            // The screen stays ROLLING. Later frames find no unlocked dice and return early until
            // the next roll request.
            return
        }

        _state.value = s.copy(values = displayValues, detectionStatus = status)
    }

    /**
     * Partial match: assigns whatever detected numbers it can to whatever dice
     * it can, returns a map of localDiceIdx → detected number.
     * Dice with no available number are absent from the map (not an error).
     */
    private fun matchToDicePartial(
        detected: List<Int>,
        dice: List<DiceRelayClient.DieRequest>
    ): Map<Int, Int> {
        // No numbers means no assignments, so the caller casts no votes and marks every unlocked
        // die -1.
        if (detected.isEmpty()) return emptyMap()
        val result = mutableMapOf<Int, Int>()
        val used = mutableSetOf<Int>()

        // Process dice with fewest valid candidates first (most constrained)
        val order = dice.indices.sortedBy { di ->
            detected.count { it in 1..dice[di].sides }
        }

        // Dice are filled greedily in order of fewest in-range candidates. With d4 and d20 and
        // detected [15, 3], the d4 goes first and takes 3, leaving 15 for the d20.
        for (di in order) {
            val die = dice[di]
            // Takes the first unused detected position whose value fits the die. Positions, not
            // values, are marked used, so two detected 5s can fill two dice.
            val ni = detected.indices.firstOrNull { ni ->
                ni !in used && detected[ni] in 1..die.sides
            } ?: continue
            result[di] = detected[ni]
            used.add(ni)
        }
        return result
    }

    /**
     * Drops the relay connection when the ViewModel is destroyed, so it does not outlive the
     * screen.
     */
    override fun onCleared() {
        super.onCleared()
        relayClient?.disconnect()
        relayClient = null
    }
}
